/*
 * Handles the mapping relationships between dimensions of one analysis system, selected by the
 * anasystem field. The anasystem reference resolves through a DynamicExSystem handler. The source
 * and target dimension references each resolve through their own DynamicExDimension.
 */
package kd.macc.faf.export.port;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExMappingShip extends DynamicExImport {
    public DynamicExMappingShip() {
    }

    public DynamicExMappingShip(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        super(maps, pkvalue);
    }

    @Override
    public String getKey() {
        return "mappingrelationship:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("映射关系", "DynamicExMappingShip_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "pa_mappingrelationship";
    }

    @Override
    protected void fillExcludeProperties(Set<String> excludeSet) {
        // Adds entryentity to the inherited exclusion set instead of replacing that set.
        super.fillExcludeProperties(excludeSet);
        excludeSet.add("entryentity");
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("anasystem",QCP.equals,this.getPkvalue());
    }

    @Override
    protected void fillRef(Map<String,DynamicExImport>ref){
        ref.put("anasystem",new DynamicExSystem());
        ref.put("sourcedim",new DynamicExDimension());
        ref.put("targetdim",new DynamicExDimension());
    }
}
