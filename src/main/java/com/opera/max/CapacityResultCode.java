/*
 * The four possible check outcomes. Each constant prints as its own name, so the empty-string
 * fallback is never reached.
 */
package com.opera.max;

public enum CapacityResultCode {
	OK, REACHED_CAPACITY, GEO_IP_BLOCKED, NETWORK_ERROR;
	
	@Override
	public final String toString() {
		switch (this) {
		case OK:
			return "OK";
		case REACHED_CAPACITY:
			return "REACHED_CAPACITY";
		case GEO_IP_BLOCKED:
			return "GEO_IP_BLOCKED";
		case NETWORK_ERROR:
			return "NETWORK_ERROR";
		}
		return "";
	}
}
