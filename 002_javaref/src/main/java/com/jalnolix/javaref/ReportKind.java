package com.jalnolix.javaref;

/** Kind of gathered report messages. */
@SuppressWarnings("unused")
enum ReportKind {
	/** Binary listed. */
	LISTED_BINARY,
	
	/** Type name listed. */
	LISTED_TYPENAME,
	
	/** Encoding listed. */
	LISTED_ENCODING,

	/** Information on the type being reflected. */
	INFO_REFLECTING_TYPE,

	/** Information on a created source. */
	INFO_CREATED_SOURCE,
	
	/** Total number of steps. */
	STEP_COUNT,
	
	/** Progress step. */
	STEP,
	
	/** Error condition. */
	ERROR,
	
	/** Warning condition. */
	WARNING,

	/** Info. */
	INFO,
}
