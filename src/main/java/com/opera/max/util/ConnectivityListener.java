package com.opera.max.util;

/**
 * Told by ConnectivityDispatcher when connectivity comes and goes.
 */
public interface ConnectivityListener {
    /**
     * ConnectivityDispatcher calls these on the main thread, only on a change or right after
     * start.
     */
    void onConnected();

    void onDisconnected();
}
