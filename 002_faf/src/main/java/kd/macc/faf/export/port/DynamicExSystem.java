/*
 * Handles the analysis system record itself: getQFilter matches pa_anasystemsetting by id against
 * the primary key, so at most one record is selected. The getSelect and validDynamic overrides
 * only delegate to the base class. Several other handlers here register a DynamicExSystem to
 * resolve their system references.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExSystem extends DynamicExImport {
    public DynamicExSystem() {
    }

    public DynamicExSystem(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        super(maps, pkvalue);
    }

    @Override
    public String getKey() {
        return "system:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("分析体系","DynamicExSystem_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "pa_anasystemsetting";
    }

    @Override
    protected String getSelect() {
        return super.getSelect();
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("id",QCP.equals,this.getPkvalue());
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return super.validDynamic(importDyn);
    }
}
