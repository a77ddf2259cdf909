/*
 * Maps analysis-system dimensions to consolidation models and dimensions, exported per
 * analysis_system. The system and dimension links are built from DynamicExSystem and
 * DynamicExDimension handlers. cmmodel is matched in bcm_model by shownumber, and cmdimension in
 * bcm_dimension by number.
 */
package kd.macc.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicLink;

public class DynamicExmappingBCMdimension extends DynamicExmapping{
    public DynamicExmappingBCMdimension(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    @Override
    public String getKey() {
        return "faf_cmdimmapping:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("导入的维度对应的合并体系","DynamicExmappingBCMdimension_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "faf_cmdimmapping";
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("analysis_system",QCP.equals,this.getPkvalue());
    }

    @Override
    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
        // cmmodel must stay before cmdimension. Links apply in this order, and the cmdimension
        // filter reads the cmmodel value that has already been set.
        linkConfigs.add(new DynamicLink("analysis_system", new DynamicExSystem()));//关联对象
        linkConfigs.add(new DynamicLink("dimension", new DynamicExDimension()));//关联对象
        linkConfigs.add(new DynamicLink("cmmodel","bcm_model"));
        linkConfigs.add(new DynamicLink("cmdimension","bcm_dimension"));
    }

    @Override
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink linkCompare) {
        // Scopes a dimension number to the linked model. Without this, the same number under two
        // models would return two ids and fail with the more-than-one error.
        if("cmdimension".equals(linkCompare.getLinkfield())){
           return new QFilter("model",QCP.equals,dynamic.get("cmmodel"))
                   .and(getNumberKey(linkCompare.getEntityname()),QCP.equals,linkCompare.getNumber());
        }
        return super.linkQFilter(dynamic,linkCompare);
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        // Both overloads pass records through unchanged, the same as the parent class.
        return importDyn;
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
