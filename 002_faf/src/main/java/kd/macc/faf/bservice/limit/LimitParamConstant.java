package kd.macc.faf.bservice.limit;

/**
 * 模型限额
 *
 */
public class LimitParamConstant {

    //根据取值模型查询数据时的数据量限额
    public static final String GETVALUE_MODEL_SYSDAYA_COUNT = "getvmodel_limitsize";

    //同步数据接口输入参数数据量限制
    public static final String SYNC_DATA_INPUT_BATCH_SIZE = "syncdata_input_batchsize";

}
