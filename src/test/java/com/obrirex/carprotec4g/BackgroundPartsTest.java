/*
 * Checks the two ghost activities and the worker under Robolectric's paused main looper. Each
 * ghost must still be open 299 ms after it was created, and at 300 ms it must finish and start
 * MainActivity with CLEAR_TOP. GhostActivity must also show over the lock screen and turn the
 * screen on, while GhostActivity2 must not show when locked. MyJobService is run directly and must
 * succeed, with its output key test set to test.
 */
package com.obrirex.carprotec4g;

import static com.obrirex.carprotec4g.AppTestSupport.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ghost activities that wake the screen and hand over to MainActivity, and the worker. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {

    /**
     * Shared timing check: one millisecond before the 300 ms mark nothing may have started, and
     * one millisecond later the ghost is finishing and has started MainActivity with CLEAR_TOP
     * set.
     */
    private static void opensMainActivityAfter300ms(Activity ghost, long createdAt) {
        // The clock only moves when the looper is idled, so this subtracts any time that setup
        // already used. For example, with createdAt 1000 and the clock at 1000, it passes 299 ms.
        pass(createdAt + 299 - SystemClock.uptimeMillis());
        assertFalse(ghost.isFinishing());
        assertEquals(null, shadowOf(ghost).getNextStartedActivity());
        pass(1);
        assertTrue(ghost.isFinishing());
        Intent main = shadowOf(ghost).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void ghostActivityWakesTheScreenAndOpensMainActivity() {
        // The time is read before the activity is built, so the 300 ms are counted from its
        // creation.
        long createdAt = SystemClock.uptimeMillis();
        GhostActivity ghost = Robolectric.buildActivity(GhostActivity.class).setup().get();
        assertTrue(shadowOf(ghost).getShowWhenLocked());
        assertTrue(shadowOf(ghost).getTurnScreenOn());
        opensMainActivityAfter300ms(ghost, createdAt);
    }

    @Test
    public void ghostActivity2OpensMainActivity() {
        long createdAt = SystemClock.uptimeMillis();
        GhostActivity2 ghost = Robolectric.buildActivity(GhostActivity2.class).setup().get();
        assertFalse(shadowOf(ghost).getShowWhenLocked());
        opensMainActivityAfter300ms(ghost, createdAt);
    }

    @Test
    public void workerFinishesWithSuccessAndItsOutput() throws Exception {
        // The worker is built and started directly, without a WorkManager queue, and get() blocks
        // until its result is ready.
        MyJobService worker = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), MyJobService.class).build();
        ListenableWorker.Result result = worker.startWork().get();
        assertTrue(result instanceof ListenableWorker.Result.Success);
        assertEquals("test", result.getOutputData().getString("test"));
    }
}
