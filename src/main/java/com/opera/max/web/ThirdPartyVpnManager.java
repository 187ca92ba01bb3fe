/*
 * Tracks whether another VPN appears to be running by counting network interfaces whose names look
 * like tun devices. A singleton manager holds the active flag, notifies listeners only when it
 * changes, and reports it only while VpnFeature.enabled is set. The nested InterfaceMonitor keeps
 * the set of interface names reported by its add and delete callbacks, recounts tun names after
 * each real change, and sets the manager's flag. start creates a pipe and launches a monitor
 * thread; stop writes one byte to the pipe's write end, waits for the thread, then closes both
 * ends.
 */
package com.opera.max.web;

import android.os.ParcelFileDescriptor;

import com.opera.max.util.IoUtils;
import com.opera.max.util.ListenerList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

// This keeps track of whether a third-party VPN service is running.

public final class ThirdPartyVpnManager {

    private static ThirdPartyVpnManager instance;

    /**
     * Creates the instance on first call; synchronization ensures concurrent first calls share one
     * instance.
     */
    public static synchronized ThirdPartyVpnManager getInstance() {
        if (instance == null) {
            instance = new ThirdPartyVpnManager();
        }

        return instance;
    }

    private final ListenerList listeners = new ListenerList();

    private boolean active;

    public ThirdPartyVpnManager.InterfaceMonitor interfaceMonitor = new ThirdPartyVpnManager.InterfaceMonitor();

    private ThirdPartyVpnManager() {
    }

    public final synchronized boolean isActive() {
        // The stored flag is kept as set, but callers see false whenever the feature is off.
        return VpnFeature.enabled ? active : false;
    }

    final synchronized void setActive(boolean _active) {
        // Listeners fire only on a real change, so repeating setActive(true) notifies nobody.
        if (active != _active) {
            active = _active;
            listeners.notifyListeners();
        }
    }

    public final void addListener(ThirdPartyVpnListener listener) {
        listeners.add(new ThirdPartyVpnListenerEntry(listener));
    }

    public final void removeListener(ThirdPartyVpnListener listener) {
        listeners.remove(listener);
    }

    public static class InterfaceMonitor {

        /**
         * Indexes into the array from createPipe, which puts the read side at 0 and the write side
         * at 1.
         */
        static int readEnd = 0;
        private static int writeEnd = 1;
        private static byte wakeByte = 0;
        /**
         * Must match the whole name, so "tun0" and "tun12" count but "tun" or "tunA" do not.
         */
        private static Pattern tunInterfacePattern = Pattern.compile("tun[0-9]+");

        private Thread monitorThread;
        private boolean running;
        ParcelFileDescriptor[] pipe;
        /**
         * Being a set, a duplicate report of the same name changes nothing and triggers no
         * recount.
         */
        private final Set interfaceNames = new HashSet();

        private InterfaceMonitor() {
        }

        final native boolean runInterfaceMonitor(int fd);

        // Called from native code when an interface appears.
        private void onNewInterface(String interfaceName) {
            if (interfaceNames.add(interfaceName)) {
                updateState();
            }

        }

        // Called from native code when an interface goes away.
        private void onInterfaceDeleted(String interfaceName) {
            if (interfaceNames.remove(interfaceName)) {
                updateState();
            }

        }

        private void updateState() {
            Iterator iterator = interfaceNames.iterator();
            int tunCount = 0;

            while (iterator.hasNext()) {
                String tunName = (String) iterator.next();
                // Trimming lets names padded with whitespace still match the pattern.
                if (tunInterfacePattern.matcher(tunName.trim()).matches()) {
                    ++tunCount;
                }
            }

            // Exactly one tun interface leaves the current state unchanged.
            if (tunCount > 1) {
                // Example: tun0 and tun1 give a count of 2, so the flag becomes true; deleting
                // tun1 leaves a count of 1 and keeps it true; deleting tun0 gives 0 and sets it
                // false.
                getInstance().setActive(true);
            } else if (tunCount == 0) {
                getInstance().setActive(false);
            }

        }

        public final void start() {
            if (!running) {
                try {
                    pipe = ParcelFileDescriptor.createPipe();
                } catch (IOException e) {
                    e.printStackTrace();
                    // running stays false here, so a later start can try again.
                    return;
                }

                monitorThread = new InterfaceMonitorThread(this);
                monitorThread.start();
                running = true;
            }

        }

        public final void stop() {
            if (running) {
                byte[] byteBuffer = new byte[]{wakeByte};
                // Write a byte into the pipe to wake up the monitor thread.
                if (pipe != null && pipe[writeEnd] != null) {
                    FileOutputStream fileOutputStream = null;

                    try {
                        fileOutputStream = new FileOutputStream(pipe[writeEnd].getFileDescriptor());
                        fileOutputStream.write(byteBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IoUtils.closeQuietly(fileOutputStream);
                    }
                }

                try {
                    // The wait is capped at five seconds; if the thread is still running, stop
                    // goes on and closes the pipe anyway.
                    monitorThread.join(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                IoUtils.closeQuietly(pipe[writeEnd]);
                IoUtils.closeQuietly(pipe[readEnd]);
                // Clearing the pipe and flag lets the next start create a fresh pipe and thread.
                pipe = null;
                monitorThread = null;
                running = false;
            }

        }
    }
}
