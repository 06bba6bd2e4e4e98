/*
 * Checks under Robolectric that BaseLoader keeps a delivered result. Restarting after a stop hands
 * the kept result back without a second background load, while reset drops it so the next start
 * loads again. Counters in the anonymous loader and listener record loads and deliveries, and
 * awaitDeliveries pumps the main looper until the expected number has arrived.
 */
package com.ralratra.concurrent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseLoaderTest {
    private int loads;
    private int deliveries;

    @Test
    public void keptResultIsRedeliveredUntilReset() throws Exception {
        // A loader of Void delivers null, so keeping the result must not rest on a null check.
        BaseLoader<Void> loader = new BaseLoader<Void>(RuntimeEnvironment.getApplication()) {
            @Override
            public Void loadInBackground() {
                loads++;
                return null;
            }
        };
        loader.registerListener(0, new Loader.OnLoadCompleteListener<Void>() {
            @Override
            public void onLoadComplete(Loader<Void> loader, Void data) {
                deliveries++;
            }
        });

        loader.startLoading();
        awaitDeliveries(1);
        // Stop then start redelivers the kept result at once with no new load, so after the first
        // delivery there is 1 load and there are 2 deliveries.
        loader.stopLoading();
        loader.startLoading();
        assertEquals(1, loads);
        assertEquals(2, deliveries);

        // Reset discards the kept result, so the next start runs the load again: 2 loads and 3
        // deliveries.
        loader.reset();
        loader.startLoading();
        awaitDeliveries(3);
        assertEquals(2, loads);
    }

    // The load runs on a pool thread and posts its result to the main looper.
    private void awaitDeliveries(int expected) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, before the final assertion fails.
        for (int i = 0; i < 500 && deliveries < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, deliveries);
    }
}
