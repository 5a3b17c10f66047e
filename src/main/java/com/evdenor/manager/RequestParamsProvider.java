/*
 * Implementations return key-value context data for a given request type.
 */
package com.evdenor.manager;

import java.util.Map;

interface RequestParamsProvider {

	public Map<String, String> getContextData(RequestType type);
}
