/*
 * ReportSender throws this when a report has no app rows, and the slot is then dropped.
 */
package com.opera.max.util;

public final class EmptyReportException extends Exception { }
