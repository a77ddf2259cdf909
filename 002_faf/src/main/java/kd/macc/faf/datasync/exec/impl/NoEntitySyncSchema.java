/*
 * Supplies a sync schema's field matches when there is no model entity, reading them from the sync
 * model. Dimension matches come from the model's import-dimension mapping for the data source's
 * type. Measure matches come from the model's import measure link rows, grouped by their "measure"
 * value, and each group becomes one combo item.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 无模型-同步方案（无模型时，用此schema）
 */
public abstract class NoEntitySyncSchema<T extends DataSource> extends DataSyncSchema<T> {

	private static final long serialVersionUID = -4041960663665287247L;

	public NoEntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
		super(schemaDynamic, syncModel, dataSource);
	}

	@Override
	public Map<String, String> matchFields(Object dimensionPkvalue) {
		DataSourceTypeEnum typeEnum = getDataSource().getType();
		return getSyncModel().getMatchImportDimension(typeEnum, (Long) dimensionPkvalue);
	}

	@Override
	public List<ComboItem> matchMeasureFields() {
		List<DynamicObject> measureLinkList = getSyncModel().getImportMeasureLinkList();
		// A link row whose "measure" value is null makes groupingBy throw a NullPointerException.
		Map<Object, List<DynamicObject>> collect = measureLinkList.stream()
				.collect(Collectors.groupingBy(dynamicObject -> dynamicObject.get("measure")));
		// This gives one combo item per distinct measure. groupingBy builds a HashMap, so the
		// items do not follow the order of the link rows.
		return collect.values().stream().map(this::buildComboItems).collect(Collectors.toList());
	}

	@Override
	public Object matchMeasureField(Object measurePkvalue) {
		List<DynamicObject> measureLinkList = getSyncModel().getImportMeasureLinkList();
		Map<Object, List<DynamicObject>> collect = measureLinkList.stream()
				.collect(Collectors.groupingBy(dynamicObject -> dynamicObject.get("measure")));
		// This is an equals-based lookup, so measurePkvalue must equal the stored measure object.
		// The method returns null when no link row references the measure.
		List<DynamicObject> dynamicObjects = collect.get(measurePkvalue);
		if (dynamicObjects != null) {
			ComboItem comboItem = buildComboItems(dynamicObjects);
			return comboItem.getValue();
		}
		return null;
	}

	private ComboItem buildComboItems(List<DynamicObject> dynamicObjects) {
		// For example, rows with numbers M1 and M2 and names X and Y give the value "M1,M2" and
		// the label "X,Y".
		String number = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("entrymembernumber"))
				.collect(Collectors.joining(","));
		String name = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("entrymembername"))
				.collect(Collectors.joining(","));
		return new ComboItem(new LocaleString(name), number);
	}

}
