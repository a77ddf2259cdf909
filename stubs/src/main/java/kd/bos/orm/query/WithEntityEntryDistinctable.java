// Stand-in for the Kingdee Cosmic platform's WithEntityEntryDistinctable: asks a query for one row per entity even when
// its select list or filter goes through an entry.
package kd.bos.orm.query;

public final class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
