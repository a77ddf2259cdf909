// Stand-in for the Kingdee Cosmic platform's TX: transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
