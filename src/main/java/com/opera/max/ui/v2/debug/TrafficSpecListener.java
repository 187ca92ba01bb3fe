/*
 * Receives a finished traffic spec from the dialog; the host activity implements it.
 */
package com.opera.max.ui.v2.debug;

public interface TrafficSpecListener {
	void addSpec(TrafficSpec spec);
}
