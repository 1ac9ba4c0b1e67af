package com.welmebex.Anasheed_Mishari_Alafasy;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so PendingIntents that differ only in extras stay apart. */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
