/*
 * Derives the entity number of the data table created for an index model, and checks whether an
 * entity is sharded. A model loaded by id from the cache is handed to the DynamicObject overload.
 * That overload builds the number from the model's tablenumber field and throws when it is empty.
 * getTableNumberView returns an empty string instead, for callers that must cope with a table that
 * has not been created.
 */
package kd.macc.faf.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * @Description 指标模型基础信息服务
 */
public class IndexModelCommonServiceHelper {

    /**
     * 获取指标模型数据库中创建的数据表的编号
     * @param modelPkvalue 模型id
     * @return tableNumber
     */
    public static String getTableNumber(Object modelPkvalue){
        // The faf_indexmodel record comes from the business-data cache, not a fresh database read.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelPkvalue, "faf_indexmodel");
        return getTableNumber(dynamicObject);
    }


    /**
     * 获取指标模型数据库中创建的数据表的编号
     * @param model 指标模型
     * @return tableNumber
     */
    public static String getTableNumber(DynamicObject model){
        String tablenumber = getTableNumberView(model);
        if (StringUtils.isBlank(tablenumber)){
            // The message names the model through its name field so the user can tell which model
            // lacks a table.
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型“%s”数据表不存在或未创建。", "IndexModelCommonServiceHelper_0", "macc-faf-common"),model.getString("name")));
        }

        return tablenumber;
    }


    /**
     * 获取指标模型数据库中创建的数据表的编号
     * @param model 指标模型
     * @return tableNumber
     */
    public static String getTableNumberView(DynamicObject model){
        String tableNumberEndfix = model.getString("tablenumber");
        // Example: tablenumber "12" gives "faf_dyi12"; a null or empty field gives "".
        if (StringUtils.isNotEmpty(tableNumberEndfix)){
            //entity number : faf_dyi[tablenumber]
            return String.format("faf_dyi%s", tableNumberEndfix);
        }
        return "";
    }

    /**
     * 获取指标模型数据库中创建的数据表的名称
     * @param model 指标模型
     * @return tableName
     */
    public static String getTableNameView(DynamicObject model){
        return model.getString("tablename");
    }

    /**
     * 实体是否为分表实体
     * @param entityNumber
     * @return isSharding
     */
    public static boolean isShardingEntity(String entityNumber) {
        // The sharding config is looked up by table name, which is the entity number prefixed with
        // "t_". No config counts as not sharded.
        ShardingConfig tableConfig = XDBConfig.getShardingConfigProvider().getConfig("t_" + entityNumber);
        return tableConfig != null && tableConfig.isEnabled();
    }
}
