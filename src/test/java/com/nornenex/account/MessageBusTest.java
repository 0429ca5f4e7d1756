/*
 * Tests the order in which MessageBus delivers messages to listeners and what happens when
 * listeners are removed. Each test runs the main looper by hand with idleMainLooper so delivery is
 * done before the assertion. Every listener made by the helper logs "name:what" into calls and
 * returns its consume flag. removeListeners removes all of them after each test, because they are
 * registered through static methods and would otherwise reach later tests.
 */
package com.nornenex.account;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageBusTest {

    private final List<String> calls = new ArrayList<String>();
    /**
     * Every listener the helper adds, so removeListeners can take each one off again.
     */
    private final List<ForegroundMessageHandler> added = new ArrayList<ForegroundMessageHandler>();

    private ForegroundMessageHandler listener(final String name, final boolean consumes) {
        ForegroundMessageHandler h = new ForegroundMessageHandler() {
            public boolean onHandleMessageOnFL(Message msg) {
                calls.add(name + ":" + msg.what);
                return consumes;
            }

            public boolean onHandleMessageOnBL(Message msg) {
                return false;
            }
        };
        added.add(h);
        MessageBus.addListener(h);
        return h;
    }

    @After
    public void removeListeners() {
        for (ForegroundMessageHandler h : added) MessageBus.removeListener(h);
    }

    @Test
    public void sentMessageReachesListenersNewestFirstUntilOneTakesIt() {
        MessageBus.init(RuntimeEnvironment.getApplication());
        listener("old", true);
        listener("mid", true);
        listener("new", false);
        MessageBus.send(Message.obtain(null, 7));
        ShadowLooper.idleMainLooper();
        // Newest first: "new" returns false so delivery goes on, "mid" returns true, and "old"
        // never sees message 7.
        assertEquals("[new:7, mid:7]", calls.toString());
    }

    @Test
    public void removedListenerGetsNothing() {
        MessageBus.init(RuntimeEnvironment.getApplication());
        ForegroundMessageHandler h = listener("gone", true);
        MessageBus.removeListener(h);
        MessageBus.send(Message.obtain(null, 3));
        ShadowLooper.idleMainLooper();
        assertEquals("[]", calls.toString());
    }

    @Test
    public void broadcastReachesTheNextListenerWhenOneRemovesItself() {
        MessageBus.init(RuntimeEnvironment.getApplication());
        MessageBus.addListener(new ForegroundMessageHandler() {
            public boolean onHandleMessageOnFL(Message msg) {
                calls.add("once:" + msg.what);
                // A listener that removes itself during dispatch must not stop the broadcast from
                // reaching the listener after it.
                MessageBus.removeListener(this);
                return true;
            }

            public boolean onHandleMessageOnBL(Message msg) {
                return false;
            }
        });
        listener("next", false);
        MessageBus.broadcast(Message.obtain(null, 9));
        ShadowLooper.idleMainLooper();
        // Both listeners see message 9 even though the first returned true.
        assertEquals("[once:9, next:9]", calls.toString());
    }
}
