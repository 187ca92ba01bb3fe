/*
 * Checks how the app's posted work is delivered: ConnectivityMonitor folding several network
 * changes into one run per listener on the main looper, EventDispatcher passing on only the latest
 * group position, and ShutdownService answering a request and dropping its listener from the
 * coordinator. Each test queues work without running the main looper, asserts nothing has been
 * delivered yet, then idles the looper and counts what arrived.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.opera.max.ui.v2.timeline.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** DelayedTask, MessageHandler, TokenedTask and TaskRegistry as their users in the app run them. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingPrimitivesTest {
    @Test
    public void networkListenersRunOnceOnTheMainLooperAndRemovedOnesNever() {
        Application app = RuntimeEnvironment.getApplication();
        final List<NetworkInfo> heard = new ArrayList<NetworkInfo>();
        NetworkChangeListener listener = info -> heard.add(info);
        // The removed listener records null, so any run of it would show up in the same list.
        NetworkChangeListener removed = info -> heard.add(null);
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(app);
        monitor.addListener(listener);
        monitor.addListener(removed);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Two changes before the main looper runs: each listener's run is posted, once.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Removed after both broadcasts but before the looper runs, so a run already posted for it
        // must not be delivered.
        monitor.removeListener(removed);
        assertTrue(heard.isEmpty());
        ShadowLooper.idleMainLooper();
        monitor.removeListener(listener);
        // One entry means the kept listener ran once for two broadcasts and the removed one never
        // ran.
        assertEquals(1, heard.size());
        assertEquals(ConnectivityManager.TYPE_WIFI, heard.get(0).getType());
    }

    @Test
    public void timelineScrollDeliversOnlyTheLatestGroupPosition() {
        final List<Integer> positions = new ArrayList<Integer>();
        EventDispatcher dispatcher = new EventDispatcher(null, value -> positions.add(value));
        // As TimelineBase reports each new group position while scrolling.
        for (int group : new int[] { 3, 4 }) {
            // Cancelling before each send keeps at most one position queued, so with groups 3 then
            // 4 only 4 is left when the looper runs.
            dispatcher.cancelPending();
            // The group position travels in arg1 of a what = 0 message.
            dispatcher.handler.sendMessage(dispatcher.handler.obtainMessage(0, group, 0, null));
        }
        assertTrue(positions.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(1, positions.size());
        assertEquals(Integer.valueOf(4), positions.get(0));

        // A replaced view listener's wrapper drops what is still queued; other messages are not its own.
        dispatcher.handler.sendMessage(dispatcher.handler.obtainMessage(0, 7, 0, null));
        // trigger drops position 7 still queued; position 8 is sent with what = 1 and does not
        // reach the callback either, so the list stays at one entry.
        dispatcher.trigger();
        dispatcher.handler.sendMessage(dispatcher.handler.obtainMessage(1, 8, 0, null));
        ShadowLooper.idleMainLooper();
        assertEquals(1, positions.size());
    }

    @Test
    public void shutdownRequestIsAnsweredAndItsListenerLeavesTheRegistry() throws Exception {
        final List<Message> replies = new ArrayList<Message>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(Message.obtain(message))));
        ShutdownService service = Robolectric.buildService(ShutdownService.class).create().get();
        Message request = Message.obtain(null, 1);
        request.replyTo = client;
        // The request uses what = 1 and carries the messenger the reply has to go to.
        new Messenger(service.onBind(new Intent())).send(request);
        ShadowLooper.idleMainLooper();

        // The VPN is not running, so the services are down at once: success.
        assertEquals(1, replies.size());
        assertEquals(1, replies.get(0).what);
        assertEquals(0, replies.get(0).arg1);
        // false from cancelByToken with the service as token is taken as proof that the service's
        // listener was removed once it had replied.
        assertFalse(ShutdownCoordinator.getInstance(service).listeners.cancelByToken(service));
    }
}
