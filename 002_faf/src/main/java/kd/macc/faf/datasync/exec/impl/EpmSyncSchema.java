/*
 * Describes a sync scheme whose source is EPM (multidimensional) data. It supplies no row inputs
 * of its own and offers three ways to fill a target dimension: from a source dimension, through a
 * mapping, or as a constant.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EpmDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.enums.DimensionSelectTypeEnum;

/**
 * 源数据为EPM的同步方案
 */
public class EpmSyncSchema extends NoEntitySyncSchema<EpmDataSource> {

	private static final long serialVersionUID = -2294932806082469384L;

	public EpmSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
		super(schemaDynamic, syncModel, dataSource);
	}

	/**
	 * Returns an empty list, so there are no input groups to read for this scheme.
	 */
	@Override
	public List<List<Input>> getInputs(DataSyncParams params) {
		return Collections.emptyList();
	}

	/**
	 * These are the same three choices that InvSyncSchema offers.
	 */
	@Override
	public List<ComboItem> getDimSelectTypeComboItems() {
		return Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(), DimensionSelectTypeEnum.MAPPING.toComboItem(),
				DimensionSelectTypeEnum.CONSTANT.toComboItem());
	}


}
