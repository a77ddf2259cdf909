// Stand-in for the Kingdee Cosmic platform's DLock: named locks, one holder per key, kept in this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.LinkedHashMap;

public class DLock {

    /** key -> current holder; guarded by HELD itself, waiters wait on it. */
    private static final Map<String, DLockInfo> HELD = new LinkedHashMap<>();

    private final String key;
    private final String desc;
    private int holdCount;

    private DLock(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static DLock create(String key, String desc) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("lock key is empty");
        }
        return new DLock(key, desc);
    }

    /**
     * Takes the key, waiting at most {@code waitMillis} for its holder to let go.
     * The same DLock may take its key again (each take needs an unlock).
     */
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0L, waitMillis);
        synchronized (HELD) {
            while (true) {
                DLockInfo current = HELD.get(key);
                if (current == null) {
                    HELD.put(key, new DLockInfo(key, desc, this));
                    holdCount = 1;
                    return true;
                }
                if (current.owner == this) {
                    holdCount++;
                    return true;
                }
                long rest = deadline - System.currentTimeMillis();
                if (rest <= 0) {
                    return false;
                }
                try {
                    HELD.wait(rest);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Lets go of the key if this DLock holds it (after as many unlocks as takes). */
    public void unlock() {
        synchronized (HELD) {
            DLockInfo current = HELD.get(key);
            if (current != null && current.owner == this && --holdCount <= 0) {
                HELD.remove(key);
                holdCount = 0;
                HELD.notifyAll();
            }
        }
    }

    /** Frees the keys whoever holds them. */
    public static void forceUnlock(String... keys) {
        synchronized (HELD) {
            for (String k : keys) {
                DLockInfo removed = HELD.remove(k);
                if (removed != null) {
                    removed.owner.holdCount = 0;
                }
            }
            HELD.notifyAll();
        }
    }

    /** A snapshot of the keys held now, with their holders. */
    public static Map<String, DLockInfo> getAllLockInfo() {
        synchronized (HELD) {
            return new LinkedHashMap<>(HELD);
        }
    }
}
