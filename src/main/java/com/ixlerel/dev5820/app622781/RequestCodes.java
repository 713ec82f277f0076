package com.ixlerel.dev5820.app622781;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that no two PendingIntents replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
