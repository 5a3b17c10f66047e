/*
 * Request kinds that context providers use to choose what data to return.
 */
package com.evdenor.manager;

enum RequestType {

	REGISTER, UNREGISTER, ENGAGEMENT, EVENT, UNKNOWN, CONVERSION, CRASH_REPORT, PUSH_CONVERSION;

}
