/*
 * Turns either a loaded DynamicObject or a Long primary key into a platform record for a named
 * entity, then wraps that record in a data-sync type: data source, dimension, analysis model or
 * sync schema. createDataSyncSchema is the main path. It loads the schema record, resolves the
 * model and data source ids through the same loader, and picks a schema subclass from the data
 * source's type. A lookup that finds nothing ends in a KDBizException that names the entity.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.BcmDataSource;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasource.dynamic.EpmDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.impl.BcmSyncSchema;
import kd.macc.faf.datasync.exec.impl.EntitySyncSchema;
import kd.macc.faf.datasync.exec.impl.EpmSyncSchema;
import kd.macc.faf.datasync.exec.impl.GlBalanceSyncSchema;
import kd.macc.faf.datasync.exec.impl.InvSyncSchema;
import kd.macc.faf.enums.DataSourceTypeEnum;

public class BusinessDynamicObjectFactory {

    /**
     * An already loaded object is returned as it is, and a Long is read through the cache service.
     * Anything else falls through to the exception: null, an Integer or String key, or a Long
     * whose record is missing.
     */
    public static DynamicObject loadDynamicObject(Object object, String entityName) {
        if (object instanceof DynamicObject) {
            return (DynamicObject)object;
        }
        if (object instanceof Long) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(object, entityName);
            if (dynamicObject != null) {
                return dynamicObject;
            }
        }
        // The message names the entity by its metadata display name rather than its internal key.
        LocaleString displayName = EntityMetadataCache.getDataEntityType(entityName).getDisplayName();
        throw new KDBizException(String.format(ResManager.loadKDString("基础资料“%s”的数据不存在或被删除。", "BusinessDynamicObjectFactory_1", "macc-faf-business"), displayName.toString()));
    }

    /**
     * The concrete class is chosen from the record's datasource_type. BCM and EPM get their own
     * classes, and every other type, including the voucher and balance types, becomes an
     * EntityDataSource.
     */
    public static DataSource createDataSource(Object object) {
        DynamicObject dynamic = loadDynamicObject(object, "pa_datasourceconfig");
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getEnum(dynamic.getString("datasource_type"));
        if (sourceTypeEnum == DataSourceTypeEnum.BCM) {
            return new BcmDataSource(dynamic);
        }
        if (sourceTypeEnum == DataSourceTypeEnum.EPM) {
            return new EpmDataSource(dynamic);
        }
        return new EntityDataSource(dynamic);
    }

    public static DataSyncDimension createDataSyncDimension(Object object) {
        DynamicObject dynamic = loadDynamicObject(object, "pa_dimension");
        return new DataSyncDimension(dynamic);
    }

    public static DataSyncModel createDataSyncModel(Object object) {
        DynamicObject dynamic = loadDynamicObject(object, "pa_analysismodel");
        return new DataSyncModel(dynamic);
    }

    /**
     * T is chosen by the caller and the result is cast without a check. A caller that expects the
     * wrong schema subclass therefore gets a ClassCastException at its own assignment, not inside
     * this method.
     */
    public static <T extends DataSyncSchema<? extends DataSource>> T createDataSyncSchema(Object object) {
        DynamicObject schemaDynamic = loadDynamicObject(object, "pa_syncdataschema");
        long modelPkvalue = schemaDynamic.getLong("analysismodel_id");
        long datasourcePkvalue = schemaDynamic.getLong("datasource_id");

        // An id of 0 counts as unset, so a schema missing either its model or its data source is
        // rejected before anything else is loaded.
        if (modelPkvalue == 0 || datasourcePkvalue == 0) {
            throw new KDBizException(ResManager.loadKDString("数据源或分析模型为空。", "BusinessDynamicObjectFactory_0", "macc-faf-business"));
        }

        // The model is built before the data source. The source's own type, not anything on the
        // schema record, decides the subclass: for example, a source of type GLBALANCE yields a
        // GlBalanceSyncSchema.
        DataSyncModel dataSyncModel = createDataSyncModel(modelPkvalue);
        DataSource dataSource = createDataSource(datasourcePkvalue);
        DataSourceTypeEnum sourceType = dataSource.getType();
        switch (sourceType) {
            case BCM: {
                return (T)FAFUtils.cast(new BcmSyncSchema(schemaDynamic, dataSyncModel, dataSource));
            }
            case EPM: {
                return (T)FAFUtils.cast(new EpmSyncSchema(schemaDynamic, dataSyncModel, dataSource));
            }
            case INV_PERIODBALANCE: {
                return (T)FAFUtils.cast(new InvSyncSchema(schemaDynamic, dataSyncModel, dataSource));
            }
            case GLBALANCE: {
                return (T)FAFUtils.cast(new GlBalanceSyncSchema(schemaDynamic, dataSyncModel, dataSource));
            }

            // 临时凭证、凭证、业务凭证
            case TEMPPORARY:
            // These types share the generic entity-based schema, which matches the
            // EntityDataSource that createDataSource builds for them.
            case VOUCHER:
            case BIZVOUCHER: {
                return (T)FAFUtils.cast(new EntitySyncSchema(schemaDynamic, dataSyncModel, dataSource));
            }
            // Any other type is rejected here, with the type in the message, even if
            // createDataSource accepted it as an EntityDataSource.
            default: {
                throw new KDBizException("not support datasource type. sourceType: " + sourceType);
            }
        }
    }
}
