/*
 * Resolves the table entity number and table name of an analysis model (pa_analysismodel),
 * choosing which stored field to read from the model's database type. For FAF_CK the ck-suffixed
 * fields are read, for DEFAULT the plain fields, and any other type yields an empty string. The
 * getTableNumber variants throw a business exception when that result is empty. The _d variants
 * append "_d" to that checked number to name the detail table. isShardingEntity reports whether
 * the platform has sharding enabled for an entity's table.
 */
package kd.macc.faf.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.enums.DataBaseType;

/**
 * @Description 模型基础信息服务
 */
public class ModelCommonServiceHelper {

    /**
     * 获取分析模型数据库中创建的数据表的编号
     * @param modelPkvalue 模型id
     * @return tableNumber
     */
    public static String getTableNumber(Object modelPkvalue){
        // Loads the model from the business-data cache by primary key and delegates to the
        // DynamicObject overload.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelPkvalue,"pa_analysismodel");
        return getTableNumber(dynamicObject);
    }


    /**
     * 获取分析模型数据库中创建的数据表的编号
     * @param model 分析模型
     * @return tableNumber
     */
    public static String getTableNumber(DynamicObject model){
        String tablenumber = getTableNumberView(model);
        // isBlank also rejects a whitespace-only result, and the message shows the model's name
        // field.
        if (StringUtils.isBlank(tablenumber)){
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”数据表不存在或未创建。", "ModelCommonServiceHelper_0", "macc-faf-common"),model.getString("name")));
        }

        return tablenumber;
    }

    /**
     * 获取分析模型数据库中创建的明细数据表的编号
     * @param modelPkvalue 模型id
     * @return tableNumber
     */
    public static String getTableNumber_d(Object modelPkvalue){
        // The checked variant runs first, so a model without a table throws here rather than
        // returning a bare "_d". Example: "pa_sales" becomes "pa_sales_d".
        return String.format("%s_d",getTableNumber(modelPkvalue));
    }

    /**
     * 获取分析模型数据库中创建的明细数据表的编号
     * @param model 分析模型
     * @return tableNumber
     */
    public static String getTableNumber_d(DynamicObject model){
        return String.format("%s_d",getTableNumber(model));
    }

    /**
     * 获取分析模型数据库中创建的数据表的编号
     * @param model 分析模型
     * @return tableNumber
     */
    public static String getTableNumberView(DynamicObject model){
        // The database type is derived from the model itself, so callers need not know which field
        // set applies.
        return getTableNumberView(DataBaseType.getEnum(model),model);
    }

    /**
     * 获取分析模型数据库中创建的数据表的编号
     * @param dataBaseType 数据库类型
     * @param model 分析模型
     * @return tableNumber
     */
    public static String getTableNumberView(DataBaseType dataBaseType, DynamicObject model){
        String tableNumberEndfix = null;
        // Example: a FAF_CK model with tablenumberck "ab" gives "pa_ab"; its tablenumber field is
        // not consulted.
        if (DataBaseType.FAF_CK.eq(dataBaseType)){
            tableNumberEndfix = model.getString("tablenumberck");
        }else if (DataBaseType.DEFAULT.eq(dataBaseType)){
            tableNumberEndfix = model.getString("tablenumber");
        }
        if (StringUtils.isNotEmpty(tableNumberEndfix)){
            //entity number : pa_[tablenumber]
            return String.format("pa_%s", tableNumberEndfix);
        }
        return "";
    }

    /**
     * 获取分析模型数据库中创建的数据表的名称
     * @param modelPkvalue 模型id
     */
    @Deprecated
    public static String getTableNameView(Object  modelPkvalue){
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelPkvalue,"pa_analysismodel");
        return getTableNameView(dynamicObject);
    }

    /**
     * 获取分析模型数据库中创建的数据表的名称
     * @param model 分析模型
     */
    public static String getTableNameView(DynamicObject model){
        try{
            // Any exception while resolving the database type or reading the field is passed to
            // FAFUtils.bizExption and the result is thrown.
            return getTableNameView(DataBaseType.getEnum(model),model);
        }catch (Exception ex){
            throw FAFUtils.bizExption(ex);
        }
    }

    /**
     * 获取分析模型数据库中创建的数据表的名称
     * @param dataBaseType 数据库类型
     * @param model 分析模型
     */
    public static String getTableNameView(DataBaseType dataBaseType,DynamicObject model){

        if (DataBaseType.FAF_CK.eq(dataBaseType)){
            return model.getString("tablenameck");
        }else if (DataBaseType.DEFAULT.eq(dataBaseType)){
            return model.getString("tablename");
        }
        // Types other than FAF_CK and DEFAULT give an empty name, not null.
        return "";
    }

    /**
     * 实体是否为分表实体
     * @param entityNumber
     * @return isSharding
     */
    public static boolean isShardingEntity(String entityNumber) {
        // Same lookup as in the index-model helper: the table name is "t_" plus the entity number,
        // and a missing config means not sharded.
        ShardingConfig tableConfig = XDBConfig.getShardingConfigProvider().getConfig("t_" + entityNumber);
        return tableConfig != null && tableConfig.isEnabled();
    }
}
