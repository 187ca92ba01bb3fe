/*
 * Holds one shared set of state colors and stamp bitmaps decoded from resources, looked up by
 * CompressionState. It also has static helpers that trim usage spans to whole minutes and format
 * traffic labels. The first getInstance call fixes the resources from the context it receives, and
 * later contexts are ignored. The start and end labels share appendLabels, which chooses between a
 * compact byte format and a fuller one.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.web.TrafficCounter;

public class TimelineResources {
	/**
	 * Created on the first getInstance call and never cleared.
	 */
	private static TimelineResources s_instance;
	
	private final int greenColor;
	private final int greyColor;
	private final int redColor;
	private final int lightGreyColor;
	private final int blueColor;
	private final int orangeColor;
	
	private final Bitmap greenStamp;
	private final Bitmap grayStamp;
	private final Bitmap redStamp;
	private final Bitmap lightGrayStamp;
	private final Bitmap tealStamp;
	private final Bitmap orangeStamp;
	
	/**
	 * Decodes all six stamp bitmaps up front, so the first getInstance call pays the whole
	 * decoding cost.
	 */
	private TimelineResources(Context context) {
		Resources res = context.getResources();
		greenColor = res.getColor(R.color.v2_green);
		greyColor = res.getColor(R.color.v2_grey);
		redColor = res.getColor(R.color.v2_red);
		lightGreyColor = res.getColor(R.color.v2_light_grey);
		blueColor = res.getColor(R.color.v2_blue);
		orangeColor = res.getColor(R.color.v2_orange);
		
		greenStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_green);
		grayStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_gray);
		redStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_red);
		lightGrayStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_light_gray);
		tealStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_teal);
		orangeStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_orange);
	}
	
	/**
	 * Returns a difference in milliseconds.
	 */
	public static long spanInMinutes(long start, long end) {
		//spans longer than a minute have both ends trimmed to whole minutes
		final long MINUTE_IN_MILLIS = 60000L;
		long trimmedStart, trimmedEnd;
		// Example: start 90,000 and end 250,000 are floored to 60,000 and 240,000, giving 180,000.
		// A span of 30,000 is returned unchanged.
		if (end - start > MINUTE_IN_MILLIS) {
			trimmedStart = start - (start % MINUTE_IN_MILLIS);
			trimmedEnd = end - (end % MINUTE_IN_MILLIS);
		} else {
			trimmedStart = start;
			trimmedEnd = end;
		}
		return trimmedEnd - trimmedStart;
	}
	
	/**
	 * Not synchronized.
	 */
	public static TimelineResources getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new TimelineResources(context);
		}
		return s_instance;
	}
	
	/**
	 * Builds only the start label, passing a null end builder to appendLabels.
	 */
	public static String formatStart(TrafficCounter counter, long usageSpanMinutes) {
		StringBuilder sb = new StringBuilder();
		appendLabels(counter, sb, null, usageSpanMinutes);
		return sb.toString();
	}
	
	/**
	 * Fills whichever builders are non-null, clearing them first. If both are null it asserts and
	 * returns without doing anything.
	 */
	private static void appendLabels(TrafficCounter counter, StringBuilder startSb, StringBuilder endSb, long usageSpanMinutes
			) {
		
		if (startSb == null && endSb == null) {
			assert false;
			return;
		}
		if (startSb != null) {
			startSb.setLength(0);
		}
		if (endSb != null) {
			endSb.setLength(0);
		}
		
		String wifiPlusMobile = ByteFormatter.formatBytes(
				counter.getReceivedWithOverhead(), usageSpanMinutes);
		String wifiPlusMax = null;
		boolean show_max_only_over_wifi = false;
		
		long mobileTotal = 0;
		mobileTotal = ByteFormatter.getTotal(counter);
		String mobilePlusMax = null;
		// If ByteFormatter decides the compact received-bytes text needs the full format, the
		// start label is reformatted with the received count as its own second argument. The end
		// label then formats the total against the received count.
		if (ByteFormatter.needsFullFormat(
				counter.getReceivedWithOverhead(), wifiPlusMobile)) {
			show_max_only_over_wifi = true;
			if (startSb != null) {
				long received = counter.getReceivedWithOverhead();
				wifiPlusMobile = ByteFormatter.formatBytes(received, received);
			}
			if (endSb != null) {
				wifiPlusMax = ByteFormatter.formatBytes(
						mobileTotal,
						counter.getReceivedWithOverhead());
			}
		} else {
			// Otherwise the end label formats the total with the span. If that text also needs the
			// full format, it is redone with the received count as the second argument.
			if (endSb != null) {
				mobilePlusMax = ByteFormatter.formatBytes(
						mobileTotal, usageSpanMinutes);
				if (ByteFormatter.needsFullFormat(
						mobileTotal, mobilePlusMax)) {
					mobilePlusMax = ByteFormatter.formatBytes(
							mobileTotal,
							counter.getReceivedWithOverhead());
				}
			}
		}
		
		if (startSb != null) {
			startSb.append(wifiPlusMobile);
		}
		if (endSb != null) {
			if (show_max_only_over_wifi) {
				endSb.append(wifiPlusMax);
			} else {
				endSb.append(mobilePlusMax);
			}
		}
	}
	
	public static String formatEnd(TrafficCounter counter, long usageSpanMinutes) {
		StringBuilder sb = new StringBuilder();
		appendLabels(counter, null, sb, usageSpanMinutes);
		return sb.toString();
	}
	
	/**
	 * The default branch covers INACTIVE, the only state not listed.
	 */
	public final int getColor(CompressionState state) {
		switch (state) {
		case COMPRESSED:
			return greenColor;
		case UNCOMPRESSED:
			return greyColor;
		case SAVINGS_OFF:
			return redColor;
		case ROAMING:
			return blueColor;
		case WARNING:
			return orangeColor;
		default:
			assert state == CompressionState.INACTIVE;
			return lightGreyColor;
		}
	}
	
	/**
	 * Uses the same mapping as getColor except for ROAMING, which pairs the blue color with the
	 * teal stamp.
	 */
	public final Bitmap getBitmap(CompressionState state) {
		switch (state) {
		case COMPRESSED:
			return greenStamp;
		case UNCOMPRESSED:
			return grayStamp;
		case SAVINGS_OFF:
			return redStamp;
		case ROAMING:
			return tealStamp;
		case WARNING:
			return orangeStamp;
		default:
			assert state == CompressionState.INACTIVE;
			return lightGrayStamp;
		}
	}
}
