package se.talromex.common;

/**
 * A report without a type is an ordinary job report.
 */
public enum WorkReportType {
	STANDALONE,
	ABSENCE,
	STAFFLEDGER
}
