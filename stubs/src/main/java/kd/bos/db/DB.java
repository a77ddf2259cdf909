// Stand-in for the Kingdee Cosmic platform's DB: one id sequence for the process.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    public static long genGlobalLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    /** Keeps the sequence ahead of ids written from outside it. */
    public static void bumpId(Object pk) {
        if (pk instanceof Number) {
            SEQUENCE.accumulateAndGet(((Number) pk).longValue(), Math::max);
        }
    }
}
