/*
 * Polls a condition while running the main looper, for tests whose results arrive from background
 * threads.
 */
package com.syrorex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, where Volley hands its answers, until the condition holds. */
final class Wait {

    private Wait() {
    }

    /**
     * Idles before each check, so even a true condition runs pending work once. It checks every 20
     * ms and throws after 15 s.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited 15 s in vain");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
