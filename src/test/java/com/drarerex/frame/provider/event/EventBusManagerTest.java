/*
 * Checks that EventBusManager delivers a post made on the main thread at once, on that thread. A
 * post from another thread is queued to the main looper and reaches the subscriber only when the
 * looper runs. The manager is a shared singleton, so the recorder is unregistered in finally.
 */
package com.drarerex.frame.provider.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusManagerTest {

    public static class Recorder {
        Thread thread;

        @Subscribe
        public void handle(String event) {
            thread = Thread.currentThread();
        }
    }

    @Test
    public void subscribersGetEventsOnTheMainThreadAtOnceWhenPostedThereAndAfterwardsFromAWorker() throws Exception {
        EventBusManager bus = EventBusManager.getInstance();
        Recorder recorder = new Recorder();
        bus.register(recorder);
        try {
            bus.post("from the main thread");
            assertEquals(Looper.getMainLooper().getThread(), recorder.thread);
            recorder.thread = null;
            Thread worker = new Thread(() -> bus.post("from a worker"));
            worker.start();
            worker.join();
            // The worker's post has returned, yet nothing has been delivered.
            assertNull(recorder.thread);
            // Runs the tasks queued on the main looper, which include the delivery.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Looper.getMainLooper().getThread(), recorder.thread);
        } finally {
            bus.unregister(recorder);
        }
    }
}
