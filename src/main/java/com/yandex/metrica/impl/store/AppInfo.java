/*
 * Numbers threads from one process-wide counter; incrementAndGet is atomic, so calls racing from
 * several threads still get distinct numbers, the first being 1.
 */
package com.yandex.metrica.impl.store;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide facts of the running program.
 */
final class AppInfo {

    private static final AtomicInteger threadNumber = new AtomicInteger();

    private AppInfo() {
    }

    /**
     * A new number on each call, so that each thread gets its own name.
     */
    static int nextThreadNumber() {
        return threadNumber.incrementAndGet();
    }
}
