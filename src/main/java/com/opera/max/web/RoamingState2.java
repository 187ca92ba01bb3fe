/*
 * Roaming status; ROAMING_UNKNOWN is used whenever the phone is not in service.
 */
package com.opera.max.web;

public enum RoamingState2 {
	ROAMING_YES,
	 ROAMING_NO,
	 ROAMING_UNKNOWN;
}
