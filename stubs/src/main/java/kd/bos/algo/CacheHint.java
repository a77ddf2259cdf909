// Stand-in for the Kingdee Cosmic platform's algo CacheHint: how long a cached DataSet is kept.
package kd.bos.algo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class CacheHint implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kept 10 minutes unless told otherwise. */
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(10);

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
