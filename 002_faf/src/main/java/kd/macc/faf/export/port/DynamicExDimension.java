/*
 * Handles the dimension records of one analysis system during export and import. getQFilter
 * selects pa_dimension rows whose system field equals the primary key, and fillRef resolves that
 * system reference through a DynamicExSystem handler.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExDimension extends DynamicExImport {
    public DynamicExDimension() {
    }

    public DynamicExDimension(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        super(maps, pkvalue);
    }

    @Override
    public String getKey() {
        return "dimension:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("维度", "DynamicExDimension_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "pa_dimension";
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("system",QCP.equals,this.getPkvalue());
    }

    @Override
    protected void fillRef(Map<String,DynamicExImport>ref){
        ref.put("system",new DynamicExSystem());
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        // Both validDynamic overrides only delegate, so dimensions go through exactly the
        // inherited checks.
        return super.validDynamic(importDyn);
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return super.validDynamic(importDyn, newDynamic);
    }
}
