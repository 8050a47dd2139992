/*
 * Tests CallableTask chains. Each followWith gets the previous result and returns the next
 * Callable, or null to pass that result on: 2, then 2*3 = 6, then null keeps 6, then "6!". Each
 * step runs on its own thread, never the test thread. An error or a cancel ends the chain with the
 * steps after it unrun. With no executor, completion listeners run on the main looper.
 */
package com.peltenor.shared.task;

import android.os.Looper;
import bolts.Task;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallableTaskTest {
    final List<Thread> threads = new Vector<>();
    /**
     * A one-element array lets the listener lambda store the finished task. It is reset before
     * each await.
     */
    final Task[] done = {null};

    Callable step(final Object result) {
        return () -> { threads.add(Thread.currentThread()); return result; };
    }

    /**
     * Registers the listener, starts the task and pumps the main looper for up to 5 s until the
     * listener has run. The task must no longer report running by then.
     */
    Task await(CallableTask t, boolean ui) throws Exception {
        t.addOnCompleteListener(task -> { assertTrue(!ui || Looper.myLooper() == Looper.getMainLooper()); done[0] = task; });
        if (ui) t.execute(); else t.execute(Runnable::run);
        for (long end = System.currentTimeMillis() + 5000; done[0] == null && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(t.isRunning());
        return done[0];
    }

    @Test public void chain() throws Exception {
        Task t = await(new CallableTask(step(2)).followWith(r -> step((Integer) r * 3))
                .followWith(r -> null).followWith(r -> step(r + "!")), true);
        assertEquals("6!", t.getResult());
        assertEquals(3, new HashSet<>(threads).size());
        assertFalse(threads.contains(Thread.currentThread()));
    }

    @Test public void failureAndCancel() throws Exception {
        Task t = await(new CallableTask(() -> { throw new IllegalStateException(); }).followWith(step(1)), false);
        // The step's exception reaches the task as the cause of its error.
        assertTrue(t.getError().getCause() instanceof IllegalStateException);
        done[0] = null;
        CountDownLatch started = new CountDownLatch(1);
        CallableTask c = new CallableTask(() -> { started.countDown(); return new CountDownLatch(1).await(5, TimeUnit.SECONDS); })
                .followWith(step(1));
        // Cancels only after the first step has started, so the cancel meets a running chain whose
        // second step must never run.
        new Thread(() -> { try { started.await(); c.cancel(); } catch (InterruptedException e) { } }).start();
        t = await(c, false);
        assertTrue(t.getError() instanceof CancellationException);
        assertTrue(threads.isEmpty());
    }
}
