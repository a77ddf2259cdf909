/*
 * Describes an inventory sync scheme. It reads one ORM input of inventory rows for the requested
 * orgs, covering the requested period or a period still valid then. Quantity fields are swapped
 * for their balance columns, and endperiod is always selected. It also limits the measure,
 * dimension and measure-field choices offered for this scheme.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;

public class InvSyncSchema extends EntitySyncSchema {

	private static final Log logger = LogFactory.getLog(InvSyncSchema.class);
	private static final long serialVersionUID = 9106478561375731167L;

	public InvSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
		super(schemaDynamic, syncModel, dataSource);
	}

	/**
	 * Two fixed dimensions are added, in this order: sourcebillid, taken from the source id as a
	 * long, and the model's period dimension, read from the source period field.
	 */
	@Override
	protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
		Map<String, DataSyncDimension> map = new LinkedHashMap<>();
		DataSyncDimension id = new DataSyncDimension("sourcebillid", DataType.LongType);
		id.setSourceNumber("id");
		map.put(id.getNumber(), id);
		DataSyncDimension syncDimension = new DataSyncDimension(syncModel.getPeriodField());
		syncDimension.setSourceNumber("period");
		map.put(syncDimension.getNumber(), syncDimension);
		return map;
	}

	@Override
	public String getSelectFields() {
		Set<String> selectFields = new LinkedHashSet<>();
		List<DataSyncTransfer> dataTransfers = getDataTransfers();
		for (DataSyncTransfer dataTransfer : dataTransfers) {
			String sourceFieldName = dataTransfer.getSourceFieldName();
			if (StringUtils.isNotEmpty(sourceFieldName)) {
				switch (sourceFieldName) {
					case "qty":
						selectFields.add("qty_bal");
						break;
					case "baseqty":
						selectFields.add("baseqty_bal");
						break;
					case "qty2nd":
						selectFields.add("qty2nd_bal");
						break;
					default:
						selectFields.add(sourceFieldName);
						break;
				}
			}
		}
		selectFields.add("endperiod");
		return String.join(",", selectFields);
	}

	@Override
	public List<List<Input>> getInputs(DataSyncParams params) {
		Integer periodInteger = params.getPeriodInteger();
		// Without an integer period there is nothing to query, so an empty list of input groups is
		// returned.
		if (periodInteger == null) {
			logger.info("[faf] inv sync empty");
			return Collections.emptyList();
		}
		List<QFilter> qFilters = getDataSource().getQFilters();
		// Rows are limited to the requested orgs through the scheme's source org field.
		qFilters.add(new QFilter(getSourceOrgNumber(), "in", params.getOrgIdSet()));
		// 当前期间或者一个还在有效期内的期间
		qFilters.add(new QFilter("period", "=", params.getPeriodInteger())
			.or(new QFilter("period", "<", params.getPeriodInteger())
				.and("endperiod", ">=", params.getPeriodInteger())));

		OrmInput ormInput = new OrmInput("faf-sync-data-inv-input", getDataSource().getEntityNumber(), getSelectFields(),
				qFilters.toArray(new QFilter[0]));
		// The result is one group holding one ORM input.
		return Collections.singletonList(Collections.singletonList(ormInput));
	}

	/**
	 * Only the measure-field select type is offered; condition-based measures are not offered for
	 * inventory.
	 */
	@Override
	public List<ComboItem> getSelectTypeComboItems() {
		return Collections.singletonList(SelectTypeEnum.MEASUREFIELD.toComboItem());
	}

	@Override
	public List<ComboItem> getDimSelectTypeComboItems() {
		return Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(), DimensionSelectTypeEnum.MAPPING.toComboItem(),
				DimensionSelectTypeEnum.CONSTANT.toComboItem());
	}

	/**
	 * Items equal to a ComboItem with no caption and the value period or endperiod are removed
	 * from the inherited list.
	 */
	@Override
	public List<ComboItem> matchMeasureFields() {
		List<ComboItem> comboItems = super.matchMeasureFields();
		comboItems.remove(new ComboItem(null, "period"));
		comboItems.remove(new ComboItem(null, "endperiod"));
		return comboItems;
	}
}
