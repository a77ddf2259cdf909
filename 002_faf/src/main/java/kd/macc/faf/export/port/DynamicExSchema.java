/*
 * Handles the data-fetch schemas whose model equals the analysis system key. The model field
 * resolves through DynamicExSystem, alongside handlers for analysis model, dimension, measure,
 * mapping relationship and datasource. A schema is imported only when its datasource number is
 * already in the datasource handler's map.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExSchema extends DynamicExImport {
    public DynamicExSchema() {
    }

    public DynamicExSchema(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        super(maps, pkvalue);
    }

    @Override
    public String getKey() {
        return "schema:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("取数方案","DynamicExSchema_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "pa_syncdataschema";
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("model",QCP.equals,this.getPkvalue());
    }

    @Override
    protected void fillRef(Map<String,DynamicExImport>ref){
        ref.put("model",new DynamicExSystem());
        ref.put("analysismodel",new DynamicExModel());
        ref.put("dimension",new DynamicExDimension());
        ref.put("measure",new DynamicExMeasure());
        ref.put("mappingrelationship",new DynamicExMappingShip());
        ref.put("datasource",new DynamicExDatasource());
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        // Returns the record, skipping the inherited checks, when its datasource number is a key
        // in the map held under the datasource handler's key. A null datasource, no datasource
        // ref, or an unknown number all give null. For example, a schema pointing to D01 is kept
        // only if D01 is in that map.
        DynamicObject val = importDyn.getDynamicObject("datasource");
        DynamicExImport ref = getRef().get("datasource");
        if (val != null && ref != null) {
            Map<Object, DynamicObject> objectMap = dynaMaps.get(ref.getKey());
            boolean containsKey = objectMap.containsKey(val.getString("number"));
            if(containsKey){
                return importDyn;
            }
        }
        return null;
    }
}
