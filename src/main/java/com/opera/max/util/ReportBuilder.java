/*
 * Builds one comma-separated text report: a header line from appendEntry, then one
 * newline-prefixed row per app. ReportSender reads builder and empty directly, and empty stays
 * true until a row is added.
 */
package com.opera.max.util;

import java.net.URLEncoder;

public final class ReportBuilder {
	final ReportManager manager;
	final StringBuilder builder;
	boolean empty;

	public ReportBuilder(ReportManager manager) {
		this.manager = manager;
		empty = true;
		builder = new StringBuilder();
	}

	/**
	 * If URL-encoding preinstall throws, that field is left empty but its comma is kept, so the
	 * column count does not change.
	 */
	public ReportBuilder appendEntry(TimeRange slot, String boostId,
			String device, String userId, String preinstall, String platform) {
		builder.append(boostId).append(',');
		builder.append(slot.getSlotId()).append(',');
		builder.append(device).append(',');
		builder.append(userId).append(',');
		try {
			builder.append(URLEncoder.encode(preinstall, "UTF-8")).append(',');
		} catch (Exception ignore) {
			builder.append(',');
		}
		builder.append(platform);
		return this;
	}

	/**
	 * For example, appendTotals("pkg", true, 500, 120) appends "\npkg,0,1,500,120". The second
	 * column is 0 for totals and 1 for samples.
	 */
	public ReportBuilder appendTotals(String packageName, boolean onWifi,
			long originalBytes, long savingsBytes) {
		empty = false;
		builder.append('\n');
		builder.append(packageName).append(',');
		builder.append(0).append(',');
		builder.append(onWifi ? 1 : 0).append(',');
		builder.append(originalBytes).append(',');
		builder.append(savingsBytes);
		return this;
	}

	public ReportBuilder appendSample(String packageName, boolean onWifi,
			long savingsBytes) {
		empty = false;
		builder.append('\n');
		builder.append(packageName).append(',');
		builder.append(1).append(',');
		builder.append(onWifi ? 1 : 0).append(',');
		builder.append(savingsBytes);
		return this;
	}
}
