package com.opera.max.web;

/**
 * Runs the native interface monitor on the read end of the monitor's pipe until a byte written to
 * the pipe wakes it up.
 */
final class InterfaceMonitorThread extends Thread {
	private final ThirdPartyVpnManager.InterfaceMonitor monitor;

	InterfaceMonitorThread(ThirdPartyVpnManager.InterfaceMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void run() {
		// Blocks here for the thread's whole life; a byte written to the pipe's other end makes it
		// return.
		monitor.runInterfaceMonitor(monitor.pipe[ThirdPartyVpnManager.InterfaceMonitor.readEnd].getFd());
	}
}
