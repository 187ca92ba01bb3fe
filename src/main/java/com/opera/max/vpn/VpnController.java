/*
 * Runs the VPN for either host. startVpn sets up the config, AppServices, the network monitor and
 * the direct-mode listener. It then opens the tunnel and a pipe and starts a thread that runs
 * NativeVPN.runLoop with the tunnel descriptor and the pipe's read end. Later changes from network
 * callbacks, the direct-mode option and the InteropListener methods are encoded by NativeVPN and
 * written to the pipe's write end, mostly only when a value changes. Failures post restartTask,
 * which closes the pipes and asks the host to shut down.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.opera.max.interop.bridge.DirectListener;
import com.opera.max.interop.bridge.DirectModeSettings;
import com.opera.max.interop.bridge.DirectOption;
import com.opera.max.interop.bridge.InteropBridge;
import com.opera.max.interop.bridge.InteropListener;
import com.opera.max.util.DelayedTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class VpnController implements InteropListener {
	/**
	 * Index 0 is the read end given to the native loop, index 1 the write end used by writeToPipe;
	 * closePipes resets both.
	 */
	ParcelFileDescriptor[] pipes;
	NetworkMonitor monitor;
	boolean turboEnabled = true;
	/**
	 * The last network type seen; a change triggers a blocked-uid refresh.
	 */
	int networkId = -1;

	final VpnHost host;

	private int vpnMode;
	private boolean directMode;
	/**
	 * Kept sorted, and empty at first, so an empty first list is not sent.
	 */
	private int[] lastBlockedUids = new int[0];
	private Thread loopThread;

	private Callback networkListener = new Callback() {
		@Override
		public final void onNetworkChanged() {
			// Order on each change: direct mode, then the turbo flag (tag 8), then blocked uids
			// only when the network type differs.
			updateDirectMode();
			boolean turbo = monitor.isConnected();
			if (turbo != turboEnabled) {
				turboEnabled = turbo;
				writeToPipe(NativeVPN.encodeFlagValue(turboEnabled));
			}
			int id = monitor.getNetworkType();
			if (id != networkId) {
				networkId = id;
				updateBlockedUids();
			}
		}
	};
	private final DirectListener directModeListener = new DirectListener() {
		@Override
		public void onOptionChanged(DirectOption option) {
			if (option == DirectOption.DIRECT_ON_FREE_NETWORK) {
				updateDirectMode();
			}
		}
	};
	/**
	 * Closes the pipes, joining the loop thread, and then stops the host.
	 */
	final DelayedTask restartTask = new DelayedTask() {
		@Override
		protected final void execute() {
			closePipes();
			host.shutdown();
		}
	};

	public VpnController(VpnHost host) {
		this.host = host;
	}

	/**
	 * Bridge direct mode takes priority; otherwise the DIRECT_ON_FREE_NETWORK option makes any
	 * non-mobile network direct, so with the option on and a non-mobile connection the result is
	 * true. Needs monitor to be set.
	 */
	private boolean shouldUseDirect() {
		Context context = host.getContext();
		boolean direct = InteropBridge.isVpnDirectMode(context);
		if (!direct) {
			DirectModeSettings settings = DirectModeSettings.getInstance(context);
			if (settings.getOption(DirectOption.DIRECT_ON_FREE_NETWORK)) {
				direct = !monitor.isMobileConnected();
			}
		}
		return direct;
	}

	private boolean startTunnelThread() {
		try {
			pipes = ParcelFileDescriptor.createPipe();
		}
		catch (IOException e) {
			e.printStackTrace();
			return(false);
		}

		directMode = shouldUseDirect();
		turboEnabled = monitor.isConnected();
		vpnMode = InteropBridge.getVideoQuality(host.getContext());

		// These values are copied for the thread, so runLoop starts with the values from this
		// moment; later changes go through the pipe.
		final int mode = vpnMode;
		final boolean direct = directMode;
		final boolean turbo = turboEnabled;

		loopThread = new Thread(new Runnable() {
			@Override
			public void run()  {
				boolean runResult = false;
				try {
					int bl = (int)BoostConfig.getInstance().lastCheck;
					boolean en = BoostConfig.getInstance().enabled;
					boolean op = BoostConfig.getInstance().failed;
					String serv = BoostConfig.getInstance().server.getAddress();
					runResult = NativeVPN.runLoop(
						host.getTunnelFd(), pipes[0].getFd(),
						BoostConfig.getInstance().clientId,
						mode, bl, direct, turbo, en, op, serv);
				}
				catch (Throwable ex) { }

				if (!runResult) {
					restartTask.post();
				}
			}
		});

		return(true);
	}

	public final void startVpn() {
		Context context = host.getContext();
		BoostConfig.init(context);
		AppServices.getInstance().attach(this);
		monitor = new NetworkMonitor(context);
		monitor.setCallback(networkListener);
		networkId = monitor.getNetworkType();
		DirectModeSettings.getInstance(context).addListener(directModeListener);

		// If the tunnel fails, no pipe or thread is created. The collector is started before the
		// loop thread, so it exists once the loop runs.
		if (!host.establishTunnel(false) || !startTunnelThread()) {
			restartTask.post();
		} else {
			UsageController.start(context, this);
			loopThread.start();
		}
	}

	public final void stopVpn() {
		Context context = host.getContext();
		// Closing the pipes first joins the loop thread before usage is flushed and the bridge
		// shuts down.
		closePipes();
		UsageController.stop(context);
		DirectModeSettings.getInstance(context).removeListener(directModeListener);
		if (monitor != null) {
			monitor.stop(context);
			monitor = null;
		}
		AppServices.getInstance().detach();
		BoostConfig.save(context);
	}

	/**
	 * Does nothing once the write end is gone; each call wraps the descriptor in a new stream, and
	 * write errors are printed and dropped.
	 */
	final void writeToPipe(byte[] data) {
		if (pipes != null && pipes[1] != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(pipes[1].getFileDescriptor());
				out.write(data);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					// The stream only borrows the pipe's descriptor: closing it would close the
					// pipe's write end (as Java's FileOutputStream does), so it is only flushed.
					if (out != null) {
						out.flush();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final boolean protectSocket(int fd) {
		return(host.protectSocket(fd));
	}

	@Override
	public final void refreshBlockedUids() {
		updateBlockedUids();
	}

	@Override
	public final void writeDiagnostics(String text) {
		writeToPipe(NativeVPN.encodeStringMessage(text));
	}

	@Override
	public final void sendAppInfoMap() {
		byte[] data = NativeVPN.encodeStringMap(InteropBridge.getAppInfoMap());
		if (data != null) {
			writeToPipe(data);
		}
		AppServices.getInstance().onAppInfoSent();
	}

	@Override
	public final void requestStop() {
		restartTask.post();
	}

	@Override
	public final void sendNamedString(String text) {
		writeToPipe(NativeVPN.encodeNamedString(text));
	}

	@Override
	public final void sendToggle(boolean enabled) {
		writeToPipe(NativeVPN.encodeToggle(enabled));
	}

	@Override
	public final void sendSwitch(boolean enabled) {
		writeToPipe(NativeVPN.encodeSwitch(enabled));
	}

	@Override
	public final void updateVpnMode(int id) {
		if (vpnMode != id) {
			vpnMode = id;
			writeToPipe(NativeVPN.encodeIdMessage(vpnMode));
		}
	}

	@Override
	public final void sendIntValue(int val) {
		writeToPipe(NativeVPN.encodeIntMessage(val));
	}

	@Override
	public final void sendStringValue(String host){
		writeToPipe(NativeVPN.encodeStringValue(host));
	}

	@Override
	public final int getNewTunnel(boolean v6) {
		// Returns -1 when establishTunnel fails, and always with NativeVPNRunnerService, whose
		// descriptor is -1.
		return(host.establishTunnel(v6)? host.getTunnelFd() : -1);
	}

	@Override
	public final void sendStringWithUids(String name, int[] uids) {
		writeToPipe(NativeVPN.encodeStringWithUids(name, uids));
	}

	@Override
	public final void updateDirectMode() {
		boolean newMode = shouldUseDirect();
		if (newMode != directMode) {
			directMode = newMode;
			writeToPipe(NativeVPN.encodeFlagMessage(directMode));
		}
	}

	final void updateBlockedUids() {
		// Nothing is sent while disconnected; on mobile the bridge's app uids are used, otherwise
		// an empty list. Sorting lets {30, 10} equal a stored {10, 30}, so only real changes send
		// a tag 0 message.
		if (!monitor.isDisconnected()) {
			int[] uids = monitor.isMobileConnected()? InteropBridge.getAppUids() : new int[0];
			Arrays.sort(uids);
			if (!Arrays.equals(lastBlockedUids, uids)) {
				writeToPipe(NativeVPN.encodeUidList(uids));
				lastBlockedUids = uids;
			}
		}
	}

	final void closePipes() {
		if (pipes != null) {
			if (pipes[1] != null) {
				try {
					// Closing the write end first gives the pipe's reader end of stream before the
					// join waits for the loop thread.
					pipes[1].close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				pipes[1] = null;
			}
		}

		if (loopThread != null) {
			try {
				loopThread.join();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			loopThread = null;
		}

		if (pipes != null) {
			if (pipes[0] != null) {
				try {
					// The read end is closed only after the thread that received its descriptor
					// has finished.
					pipes[0].close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				pipes[0] = null;
			}
			pipes = null;
		}

		// Teardown has already happened, so a pending restart is cancelled.
		restartTask.cancel();
	}
}
