/*
 * Exposes the native-backed ACHConstants values under the ACH class name and adds nothing else.
 */
package com.opera.max.crashhandler.swiggenerated;

public class ACH implements ACHConstants {

}
