/*
 * Handles the measures of one analysis system, selected by the system field and returned in
 * ascending measuretype order.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExMeasure extends DynamicExImport {
    public DynamicExMeasure() {
    }

    public DynamicExMeasure(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        super(maps, pkvalue);
    }

    @Override
    public String getKey() {
        return "measure:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("度量","DynamicExMeasure_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "pa_measure";
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("system",QCP.equals,this.getPkvalue());
    }

    @Override
    public String orderBy() {
        return "measuretype asc";
    }

    @Override
    protected void fillRef(Map<String,DynamicExImport>ref){
        ref.put("system",new DynamicExSystem());
        // The measure field maps to this same instance, so a reference from one measure to another
        // is resolved by the handler that is importing measures. System and dimension references
        // use fresh handlers.
        ref.put("measure",this);
        ref.put("dimension",new DynamicExDimension());
    }
}
