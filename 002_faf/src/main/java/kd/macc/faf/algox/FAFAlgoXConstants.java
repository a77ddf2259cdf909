/*
 * Shared field-name keys, plus numeric flags that mark a row as previous-period data or as
 * current-period data that is added or updated.
 */
package kd.macc.faf.algox;

/**
 * 算子常量
 */
public class FAFAlgoXConstants {

    public static final String COLLECT_ID = "collectid";

    public static final String ID = "id";

    /**
     * 前期数据标识
     */
    public static final long PREVIOUS_FLAG = 9L;

    /**
     * 本期数据标识: 新增与更新
     */
    public static final long ADD_FLAG = 1L;

    /*
     * 本期数据标识:更新
     * */
    public static final long UPDATE_FLAG = 0L;
}
