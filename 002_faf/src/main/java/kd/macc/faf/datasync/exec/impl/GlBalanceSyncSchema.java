/*
 * Describes a general-ledger balance sync scheme. It turns the requested orgs and periods into
 * balance query inputs, each flagged with the data source's profit-and-loss subtraction setting.
 * From the condition expressions of its measures it collects the account properties that the exec
 * step must join from the account view. It also checks that the model's account and period
 * dimensions come from the account view and period entities. For the comassist1 and comassist2
 * fields, it resolves which entity the referenced value comes from.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFGlBalanceParamIterator;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.input.glbalance.GlBalanceCustomizedInput;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.util.CalculateCondition;

public class GlBalanceSyncSchema extends EntitySyncSchema {

	private static final Log logger = LogFactory.getLog(GlBalanceSyncSchema.class);
	private static final long serialVersionUID = 3219046698895757409L;
	/**
	 * Holds select expressions of the form "field as account.field", plus id whenever any are
	 * present. It is filled lazily by getAccountSelectField.
	 */
	private final Set<String> accountSelectField = new HashSet<>(10);
	/**
	 * Keyed by measure number; one parsed condition per condition-type measure.
	 */
	protected Map<String, CalculateCondition> conditionMap = new HashMap<>(10);

	/**
	 * Created on the first getInputs call from that call's params, then reused by later calls.
	 */
	private FAFDataSyncDTO syncDTO;

	public GlBalanceSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
		super(schemaDynamic, syncModel, dataSource);
	}

	/**
	 * Only measures whose select type is CONDITION and whose condition tag is non-empty are
	 * parsed. For example, a condition property "account.dc" adds "dc as account.dc", and then id
	 * is added so the account join has its key. A parse failure is logged and rethrown as a
	 * KDBizException carrying the original message.
	 */
	public void initAccountSelectField() {
		try {
			for (DynamicObject measure : getMeasureMapEntry()) {
				String conditionString = measure.getString("condition_tag");
				if (SelectTypeEnum.CONDITION.getCode().equals(measure.getString("selecttype")) && StringUtils.isNotEmpty(conditionString)) {
					CalculateCondition condition = new CalculateCondition("gl_balance", conditionString);
					conditionMap.put(measure.getString("measure.number"), condition);
					Set<String> propertys = condition.parseProperty();

					for (String property : propertys) {
						if (property.contains("account.")) {

							accountSelectField.add(property.substring("account.".length()) + " as " + property);
						}
					}
				}
			}

			if (!accountSelectField.isEmpty()) {
				accountSelectField.add("id");
			}
		} catch (Exception ex) {
			logger.info("faf-sync-data: GlBalanceSyncSchema", ex);
			throw new KDBizException(ex.getMessage());
		}
	}

	@Override
	public List<List<Input>> getInputs(DataSyncParams params) {
		// The DTO is built from these params only on the first call; later calls reuse it as is.
		if (syncDTO == null) {
			syncDTO = new FAFDataSyncDTO(syncModel.getDynamic(), getDynamic(), params.getOrgIdSet().toArray(new Long[0]),
					params.getPeriodIdSet().toArray(new Long[0]), params.getTimeType(), params.getStartDate(),
					params.getEndDate());
		}
		// 将转换维度对应的源字段追加到查询字段
		syncDTO.appendSelectFields(getDataTransfers());
		// The iterator breaks the org and period sets into balance query requests, using the
		// account field's group id and the data source's book type.
		FAFGlBalanceParamIterator iterator = new FAFGlBalanceParamIterator(syncDTO.getOrgIdSet(), syncDTO.getPeriodIdSet(),
				syncModel.getAccountField().getLong("group_id"), getDataSource().getBookTypeId(), syncDTO);
		boolean isSubtractPl = getDataSource().getDynamic().getBoolean("issubstractpl");
		List<Input> inputs = new ArrayList<>(8);
		while (iterator.hasNext()) {
			BalanceQueryParam request = iterator.next();
			request.setSubstractPL(isSubtractPl);
			// Every request shares one row meta, built the first time from the iterator's selector
			// set, and all inputs are returned as a single group.
			inputs.add(new GlBalanceCustomizedInput(getSourceRowMeta(iterator.getSelectorSet()), request));
		}

		return Collections.singletonList(inputs);
	}

	/**
	 * Returns false, and logs the mismatch, unless the model's account field is sourced from
	 * bd_accountview and its period field from bd_period.
	 */
	public boolean validExecute() {
		DynamicObject accountField = syncModel.getAccountField();
		DynamicObject periodField = syncModel.getPeriodField();
		String entityNumber = accountField.getString("dimensionsource.number");// 源数据类型值
		// 会计科目的源数据类型必须为科目表
		if (!"bd_accountview".equals(entityNumber)) {
			logger.info("MACC-BALANCE: accountType noMatch" + entityNumber);
			return false;
		}
		// 会计期间
		String periodEntityNumber = periodField.getString("dimensionsource.number");
		if (!"bd_period".equals(periodEntityNumber)) {
			logger.info("MACC-BALANCE: periodType noMatch" + periodEntityNumber);
			return false;
		}
		return true;

	}

	/**
	 * The row meta is cached in the inherited sourceRowMeta field, so later selector sets do not
	 * change it.
	 */
	private RowMeta getSourceRowMeta(Set<String> selectorSets) {
		if (sourceRowMeta == null) {
			generatorSourceRowMeta(selectorSets);
		}
		return sourceRowMeta;
	}

	private void generatorSourceRowMeta(Set<String> selectorSets) {
		// The period field is always appended after the selectors.
		sourceRowMeta = ORM.create().createRowMeta("gl_balance", String.join(",", selectorSets) + ",period");
	}

	public FAFDataSyncDTO getSyncDTO() {
		return syncDTO;
	}

	/**
	 * While no account property has been found, each call parses the measure conditions again;
	 * entries already in conditionMap are overwritten under the same keys.
	 */
	public Set<String> getAccountSelectField() {
		if (accountSelectField.isEmpty()) {
			// 从条件取数的度量中解析科目字段
			initAccountSelectField();
		}
		return accountSelectField;
	}

	@Override
	protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
		// 核算维度字段取其值来源对应的实体
		IDataEntityProperty property = syncDimension.getSourceProperty();
		// A null property, or any field other than comassist1 and comassist2, is handled by the
		// parent method.
		if (property != null) {
			if ("comassist1".equals(property.getName()) || "comassist2".equals(property.getName())) {
				DynamicObject accountField = syncModel.getAccountField();
				Map<String, DynamicObject> comassist = getDataSource().getComassist(accountField);
				DynamicObject dynamicObject = comassist.get(property.getName());
				if (dynamicObject != null) {
					// A database value source yields its own entity number, and assistant data
					// yields the assistant data detail entity. A missing config or any other
					// source type yields an empty string.
					if (FAFDimensionTypeEnum.DATABASE.eq(dynamicObject.getString("valuesourcetype"))) {
						return dynamicObject.getString("valuesource.number");
					} else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dynamicObject.getString("valuesourcetype"))) {
						return "bos_assistantdata_detail";
					}
				}
				return "";
			}
		}
		return super.getSourceRefFieldEntityname(syncDimension);
	}

	/**
	 * Balance schemes add no extra sync dimensions of their own.
	 */
	@Override
	protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
		return Collections.emptyMap();
	}
}
