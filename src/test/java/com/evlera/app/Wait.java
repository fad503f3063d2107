package com.evlera.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, where the app's answers arrive, until done or ten seconds are up. */
final class Wait {
    static void until(BooleanSupplier done) throws InterruptedException {
        // 500 passes with a 20 ms sleep make the ten seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Gives the app's background threads time to answer.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
