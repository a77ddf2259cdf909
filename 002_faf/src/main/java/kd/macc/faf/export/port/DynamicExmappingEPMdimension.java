/*
 * Exports and imports the records that map dimensions to budget models (faf_epmdimmapping) for one
 * analysis system, by giving the DynamicExmapping base the entity, the filter and the link rules.
 * The links cover the system, the dimension, the budget model and the budget dimension, all on the
 * header record. Both validDynamic overloads pass their record through unchanged.
 */
package kd.macc.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicLink;

public class DynamicExmappingEPMdimension extends DynamicExmapping {

	public DynamicExmappingEPMdimension(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
		super(dynMaps, pkvalue);
	}

	@Override
	public String getKey() {
		return "faf_epmdimmapping:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("导入的维度对应的预算体系", "DynamicExmappingEPMdimension_0", "macc-faf-business", new Object[0]);
	}

	@Override
	public String getEntityName() {
		return "faf_epmdimmapping";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("analysis_system", "=", getPkvalue());
	}

	@Override
	public void setLinkConfigs(List<DynamicLink> linkConfigs) {
		linkConfigs.add(new DynamicLink("analysis_system", new DynamicExSystem()));
		linkConfigs.add(new DynamicLink("dimension", new DynamicExDimension()));
		linkConfigs.add(new DynamicLink("epmmodel", "epm_model"));
		linkConfigs.add(new DynamicLink("epmdimension", "epm_dimension"));
	}

	@Override
	protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink link) {
		// The budget dimension sits on the header record itself, so the model is read from the
		// same record, not from a parent. The filter is built from scratch on model plus the
		// link's number, and the base filter is not used for this field.
		if ("epmdimension".equals(link.getLinkfield())) {
			return new QFilter("model", "=", dynamic.get("epmmodel"))
					.and(getNumberKey(link.getEntityname()), "=", link.getNumber());
		}
		return super.linkQFilter(dynamic, link);
	}

	/**
	 * The imported record is accepted without changes.
	 */
	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		return importDyn;
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
		return newDynamic;
	}

}
