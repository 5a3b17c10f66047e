/*
 * Produces identifiers: generateId returns a new random UUID string on each call, through
 * generateUuid.
 */
package com.evdenor.manager;

import java.util.UUID;

/**
 * Handles generation of unique Identifiers
 */
enum UuidGenerator {

	INSTANCE;

	protected String generateUuid() {
		return UUID.randomUUID().toString();
	}

	protected String generateId() {
		return generateUuid();
	}

}
