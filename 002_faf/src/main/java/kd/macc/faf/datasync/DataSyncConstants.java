/*
 * Holds shared string keys for data sync: the log prefix, the two match modes, the base data field
 * separator, and the AlgoX entry-id field names.
 */
package kd.macc.faf.datasync;

public class DataSyncConstants {

    public static final String LOG_PREFIX = "faf-sync-data: ";
    public static final String MATCHMODEL_AUTOMATCH = "autoMatch";
    public static final String MATCHMODEL_MATCHIMPORT = "matchImport";

    public static final String SEPARATOR_BASEDATA_FIELD = "-";

    public static final String ALGOX_FIELD_ENTRYENTIYID = "entryid";

    public static final String ALGOX_FIELD_DIM_PREFIX = "_entryid_dim";

}
