/*
 * The choices logSavingsOffPageDisplayed sends, by constant name.
 */
package com.opera.max.util;

public enum UserDecision {
	ALLOWED,
	DENIED
}
