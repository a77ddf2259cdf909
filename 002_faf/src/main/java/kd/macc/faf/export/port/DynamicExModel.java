/*
 * Handles the analysis models of one analysis system, found through analysis_system. Their system,
 * measure and dimension references are resolved by the matching handlers. Before base validation,
 * each imported model has its six table number and name fields cleared and its version reset.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExModel extends DynamicExImport {
    public DynamicExModel() {
    }

    public DynamicExModel(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        super(maps, pkvalue);
    }

    @Override
    public String getKey() {
        return "model:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("分析模型","DynamicExModel_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "pa_analysismodel";
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("analysis_system",QCP.equals,this.getPkvalue());
    }

    @Override
    protected void fillRef(Map<String,DynamicExImport>ref){
        ref.put("analysis_system",new DynamicExSystem());
        ref.put("measure",new DynamicExMeasure());
        ref.put("dimension",new DynamicExDimension());
    }
    @Override
    public void afterExcueteSave(boolean success, DynamicObject value) {
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        // Mutates the imported object itself: the six table fields become empty strings and
        // version becomes "1" before the inherited validation sees the record.
        importDyn.set("tablenumber","");
        importDyn.set("tablenumberck","");
        importDyn.set("tablename","");
        importDyn.set("tablenameck","");
        importDyn.set("tablenumberview","");
        importDyn.set("tablenameview","");
        importDyn.set("version", "1");
        return super.validDynamic(importDyn);
    }
}
