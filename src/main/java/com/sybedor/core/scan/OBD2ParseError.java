package com.sybedor.core.scan;

/**
 * Tells which check failed when a response or command is rejected.
 */
enum OBD2ParseError {
	// the response mode byte didn't match the expected value for the service mode
	INVALID_RESPONSE_MODE,

	// the response was shorter than its length or code count bytes require
	INVALID_LENGTH,

	// a command got no response
	INVALID_CMD_RESPONSE,
}
