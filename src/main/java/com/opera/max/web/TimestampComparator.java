/*
 * Orders NetworkState objects by ascending timestamp; explicit comparisons avoid the overflow that
 * subtracting two longs could cause.
 */
package com.opera.max.web;

import java.util.Comparator;

public final class TimestampComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {
		NetworkState left = (NetworkState)obj1;
		NetworkState right = (NetworkState)obj2;

		return (left.timestamp == right.timestamp ? 0 :
			(left.timestamp < right.timestamp ? -1 : 1));
	}
}
