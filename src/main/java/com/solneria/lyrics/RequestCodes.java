/*
 * Process-wide counter: codes start at 1001 and rise by one per call, from any thread.
 */
package com.solneria.lyrics;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents built for different tracks don't replace
 * one another.
 */
public final class RequestCodes {

    /**
     * Holds the last code given; incrementAndGet keeps two threads from getting the same code.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
