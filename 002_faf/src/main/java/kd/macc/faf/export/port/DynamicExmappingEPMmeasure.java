/*
 * Exports and imports the records that map measures to budget models (faf_epmmeasuremapping) for
 * one analysis system, on top of the DynamicExmapping base. It mirrors the consolidation-measure
 * mapping. Header links resolve the system, the measure and the epmmodel. Entry rows link a budget
 * dimension and a member, and linkQFilter scopes both lookups to the parent record's epmmodel.
 * Deserialization is left entirely to the base.
 */
package kd.macc.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicLink;

public class DynamicExmappingEPMmeasure extends DynamicExmapping {

    public DynamicExmappingEPMmeasure(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    @Override
    public String getKey() {
        return "faf_epmmeasuremapping:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("导入的度量对应的预算体系", "DynamicExmappingEPMmeasure_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "faf_epmmeasuremapping";
    }

    @Override
    public QFilter getQFilter() {
        return new QFilter("analysis_system", "=", getPkvalue());
    }

    @Override
    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
        linkConfigs.add(new DynamicLink("analysis_system", new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("measure", new DynamicExMeasure()));
        linkConfigs.add(new DynamicLink("epmmodel", "epm_model"));
        // Entry-row fields are configured inside the entryentity link, so they are resolved per
        // row and not as header fields.
        DynamicLink entryLink = new DynamicLink("entryentity","#");
        entryLink.getEntryconfigs().add(new DynamicLink("epmdimension", "epm_dimension"));
        entryLink.getEntryconfigs().add(new DynamicLink("memberid", "$membermodel"));
        linkConfigs.add(entryLink);
    }

    @Override
    public DynamicObject[] deSerialize(String dynbase64) {
        return super.deSerialize(dynbase64);
    }

    @Override
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink link){
       // Entry rows reach the header through getParent(). Without the model condition, a dimension
       // or member with the same number in another budget model could be matched.
       QFilter qFilter = super.linkQFilter(dynamic,link);
        if ("epmdimension".equals(link.getLinkfield())) {
            qFilter.and("model", "=", ((DynamicObject)dynamic.getParent()).get("epmmodel"));
        }
        if ("memberid".equals(link.getLinkfield())) {
            qFilter.and("dimension.model", "=", ((DynamicObject)dynamic.getParent()).get("epmmodel"));
        }
        return qFilter;
    }


}
