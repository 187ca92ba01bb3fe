/*
 * Has no members; ApplicationUsageCollector reads its desired assertion status.
 */
package com.opera.max.web;

public class UsageBase {
	public UsageBase() { }
}
