/*
 * Static entry points that turn a primary key or object into business wrappers: dimensions,
 * measures, index calculators, indexes, data check rules and reports, data sync models and index
 * source models. Entity-backed wrappers first load a DynamicObject of the named entity through
 * BusinessDynamicObjectFactory, then pass it to the wrapper's constructor or create method. Index
 * and index-source creation branch on string codes stored in the loaded record.
 */
package kd.macc.faf.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.bservice.check.DataCheckReport;
import kd.macc.faf.bservice.check.DataCheckRule;
import kd.macc.faf.bservice.index.CIndex;
import kd.macc.faf.bservice.index.EIndex;
import kd.macc.faf.bservice.index.Index;
import kd.macc.faf.bservice.index.IndexCalculator;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.bservice.system.Measure;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

public class BusinessDynamicFactory {

    public static DynamicObject loadDynamicObject(Object object, String entityName) {
        return BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);
    }

    public static DataSyncModel createDataSyncModel(Object object) {
        return BusinessDynamicObjectFactory.createDataSyncModel(object);
    }

    public static Dimension createDimension(Object object) {
        return Dimension.create(object);
    }

    public static Measure createMeasure(Object object) {
        return Measure.create(object);
    }

    public static IndexCalculator createIndexCalculator(Object object) {
        DynamicObject dynamicObject = loadDynamicObject(object, "pa_fasindex");
        return new IndexCalculator(dynamicObject);
    }

    /**
     * The category code picks the index kind: "0" yields EIndex, "1" yields CIndex, and any other
     * value, null included, throws.
     */
    public static Index createIndex(Object object) {
        DynamicObject dynamicObject = loadDynamicObject(object, "pa_fasindex");
        String category = dynamicObject.getString("category");
        if ("0".equals(category)) {
            return EIndex.create(dynamicObject);
        } else if ("1".equals(category)) {
            return CIndex.create(dynamicObject);
        }
        throw new KDBizException("no exist this category index.");
    }

    public static DataCheckRule createDataCheckRule(Object object) {
        DynamicObject dynamicObject = loadDynamicObject(object, "faf_datacheckrule");
        return new DataCheckRule(dynamicObject);
    }

    public static DataCheckReport createDataCheckReport(Object object) {
        DynamicObject dynamicObject = loadDynamicObject(object, "faf_datacheckreport");
        return new DataCheckReport(dynamicObject);
    }

    /**
     * @param modelType 数据来源类型 "1" 取值模型，其他为模型
     * @param pkvalue   主键
     */
    public static IndexSourceModel createIndexSourceModel(String modelType, Object pkvalue) {
        if ("1".equals(modelType)) {
            return GetValueModelBusinessDynamic.create(pkvalue);
        }
        return ModelBusinessDynamic.create(pkvalue);
    }

    public static IndexSourceModel createIndexSourceModelByIndex(DynamicObject index) {
        String modeltype = index.getString("modeltype");
        // One modeltype code picks both the reference field to read and the wrapper to build: "1"
        // reads getvmodel, anything else reads model.
        String propertyKey = "1".equals(modeltype) ? "getvmodel" : "model";
        // The property is fetched before the null check so the error message can name the field by
        // its display name.
        IDataEntityProperty property = index.getDynamicObjectType().getProperty(propertyKey);
        DynamicObject dynamicObject = index.getDynamicObject(propertyKey);
        if (dynamicObject == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("请先选择“%s”。", "BusinessDynamicFactory_0", "macc-faf-business", new Object[0]), property.getDisplayName()));
        }
        return createIndexSourceModel(modeltype, dynamicObject.getPkValue());
    }

}
