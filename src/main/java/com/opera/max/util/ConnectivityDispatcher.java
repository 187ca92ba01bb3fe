package com.opera.max.util;

import android.os.Looper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Watches for IPv6 connectivity: while started it checks every 10 s whether an interface that is up
 * holds a global IPv6 address, and tells the listener on the main thread when that changes (the
 * first check after start always tells).
 */
public final class ConnectivityDispatcher extends DelayedTask {
    private static final long INTERVAL = 10000L;

    private ConnectivityListener listener;
    private boolean running;
    private Boolean connected;

    public ConnectivityDispatcher() {
        // The main looper, so listener calls arrive on the main thread.
        super(Looper.getMainLooper());
    }

    public synchronized void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // A second start while running does nothing, so there is only ever one chain of checks.
        if (!running) {
            running = true;
            // Cleared so the first check after start always reports, even if nothing changed since
            // stop.
            connected = null;
            post();
        }
    }

    public synchronized void stop() {
        running = false;
        // Clearing running also stops a check that is already queued from rescheduling.
        cancel();
    }

    @Override
    protected synchronized void execute() {
        // A check that fires after stop neither reports nor reschedules.
        if (!running) {
            return;
        }
        boolean now = hasGlobalIpv6();
        if (connected == null || connected.booleanValue() != now) {
            connected = Boolean.valueOf(now);
            if (listener != null) {
                if (now) {
                    listener.onConnected();
                } else {
                    listener.onDisconnected();
                }
            }
        }
        // Each check schedules the next one, and the chain ends only through stop.
        schedule(INTERVAL);
    }

    /** True when an interface that is up, other than loopback, has an address in 2000::/3. */
    private static boolean hasGlobalIpv6() {
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found.
            while (nics != null && nics.hasMoreElements()) {
                NetworkInterface nic = nics.nextElement();
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : nic.getInterfaceAddresses()) {
                    InetAddress address = interfaceAddress.getAddress();
                    // A first byte whose top three bits are 001 means 2000::/3, the global unicast
                    // range.
                    if (address instanceof Inet6Address && (address.getAddress()[0] & 0xe0) == 0x20) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
