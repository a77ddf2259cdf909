/*
 * Checks a synchronisation data schema before it is saved and attaches error messages to each
 * entity that breaks a rule, without throwing. For each entity, the checks run in a fixed order:
 * dimension map rows, then measure map rows, then whether the data source's import system agrees
 * with the one the analysis model already uses. The dimension and system-source checks both read
 * the "analysismodel" and "datasource" references on the entity. Error messages build up across
 * the checks, so one entity can collect several.
 */
package kd.macc.faf.system.validate;

import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.model.impl.DataSourceConfigModel;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;

/**
 * 同步数据方案保存校验
 * 
 */
public class FAFSyncDataSchemaSaveValidator extends AbstractValidator {
	
	/**
	 * Runs the three checks for each entity in turn. If a check throws, the exception is logged
	 * and its message becomes that entity's error, and the loop moves on to the next entity.
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// Order matters: an exception in the dimension check skips both the measure and
			// system-source checks for this entity, and an exception in the measure check skips
			// the system-source check.
			try {
				validateDimensionEntry(dataEntity);
				validateMeasureEntry(dataEntity);
				validateSystemSource(dataEntity);
			}
			catch (Exception ex) {
				LogFactory.getLog(FAFSyncDataSchemaSaveValidator.class).error("faf.exception.save", ex);
				this.addErrorMessage(dataEntity, ex.getMessage());
			}
		}
	}
	
	/**
	 * Applies only to BCM and EPM data sources. It takes the source system and module id from the
	 * data source's OLAP request parameters and compares them with the import source info the
	 * analysis model reports.
	 */
	private void validateSystemSource(ExtendedDataEntity dataEntity) {
		DynamicObject dataSource = (DynamicObject)dataEntity.getValue("datasource");
		DataSourceConfigModel dataSourceConfigModel = FAFDataSourceConfigHelper
				.getDataSource(dataSource.getLong("id"));
		//导入来源系统和方式
		DataSourceTypeEnum dataSourceTypeEnum = dataSourceConfigModel.getDataSourceTypeEnum();
		Long dataSourceModelId;
		ImportSystemSourceTypeEnum dataSourceSystemSourceTypeEnum;
		switch (dataSourceTypeEnum) {
			case BCM: {
				BcmOlapRequestParam bcmOlapRequestParam = (BcmOlapRequestParam) dataSourceConfigModel
						.getOlapRequestParam();
				dataSourceModelId = bcmOlapRequestParam.getModuleId();
				dataSourceSystemSourceTypeEnum = ImportSystemSourceTypeEnum.BCM;
				break;
			}
			case EPM: {
				EpmOlapRequestParam epmOlapRequestParam = (EpmOlapRequestParam) dataSourceConfigModel
						.getOlapRequestParam();
				dataSourceModelId = epmOlapRequestParam.getModuleId();
				dataSourceSystemSourceTypeEnum = ImportSystemSourceTypeEnum.EPM;
				break;
			}
			// Any other data source type has no system or module to compare, so nothing is
			// checked.
			default:
				return;
		}
		long currentAnaSystemModelId = ((DynamicObject) dataEntity.getValue("analysismodel")).getLong("id");
		//获取分析模型当前被使用的相关导入系统来源的信息
		Tuple<ImportSystemSourceTypeEnum, Long> modelSystemSourceInfo = FAFAnalysisModelHelper
				.getModelSystemSourceInfo(currentAnaSystemModelId);
		// A null result means the model reports no import source info, so there is nothing to
		// conflict with.
		if (modelSystemSourceInfo != null) {
			if (dataSourceSystemSourceTypeEnum != modelSystemSourceInfo.item1) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString(
						"数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。",
						"FAFSyncDataSchemaSaveValidator_10",
						"macc-faf-opplugin"));
			}
			// A module id of 0 on either side counts as unset and skips this check. For example, 5
			// against 0 passes, while 5 against 7 fails. This error can be added together with the
			// system mismatch above.
			if (dataSourceModelId != 0
					&& modelSystemSourceInfo.item2 != 0
					&& !dataSourceModelId.equals(modelSystemSourceInfo.item2)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString(
						"数据源和分析模型中的维度/度量的导入来源体系不一致，请重新选择。",
						"FAFSyncDataSchemaSaveValidator_11",
						"macc-faf-opplugin"));
			}
		}
	}
	
	/**
	 * 标签《度量映射》内数据校验
	 *
	 * @param dataEntity
	 */
	private void validateMeasureEntry(ExtendedDataEntity dataEntity) {
		// Validates the measure map rows. It makes two passes: the first sets flags, and the
		// second checks each row against its select type.
		DynamicObjectCollection entityEntry = (DynamicObjectCollection)dataEntity.getValue("measuremapentry");
		// With no rows there is nothing further to check, so the method returns after one error.
		if (entityEntry == null || entityEntry.isEmpty()) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("度量映射内容为空，请录入。",
					"FAFSyncDataSchemaSaveValidator_0", "macc-faf-opplugin"));
			
			return;
		}
		
		// The first pass records whether any row has a select type and whether any row uses
		// column-to-row. The second pass needs both flags before it looks at any single row.
		boolean existNotEmptySelectType = false;
		boolean existCol2RowSelectType = false;
		for (DynamicObject entry : entityEntry) {
			String selectType = entry.getString("selecttype");
			if (StringUtils.isNotEmpty(selectType)) {
				existNotEmptySelectType = true;
			}
			
			if (SelectTypeEnum.COL2ROW.getCode().equals(selectType)) {
				existCol2RowSelectType = true;
			}
		}
		// 判断是否全部取值类型为空
		if (!existNotEmptySelectType) {
			// This error does not stop the method. Because every row is blank in this case, the
			// second pass then skips all of them.
			this.addErrorMessage(dataEntity, ResManager
					.loadKDString("度量映射分录：数据源度量、常量、条件取值不能全部为空，请录入。",
							"FAFSyncDataSchemaSaveValidator_4", "macc-faf-opplugin"));
		}
		
		// 判断存在列转行的话，取值类型只能是列转行和常量
		for (int index = 0; index < entityEntry.size(); index++) {
			// The loop uses an index so messages can show a 1-based row number; index 2 is
			// reported as row 3.
			DynamicObject row = entityEntry.get(index);
			
			String selectType = row.getString("selecttype");
			// Rows with no select type are skipped and never produce a per-row error.
			if (StringUtils.isEmpty(selectType)) {
				continue;
			}
			
			// Once any row uses column-to-row, any non-blank row that is neither column-to-row nor
			// constant ends the whole method with one error. For rows [COL2ROW, MEASUREFIELD], the
			// error is raised at row 2 and no later rows are checked.
			if (existCol2RowSelectType && !SelectTypeEnum.COL2ROW.getCode().equals(selectType)
					&& !SelectTypeEnum.CONSTANT.getCode().equals(selectType)) {
				this.addErrorMessage(dataEntity, ResManager
						.loadKDString("“目标模型度量”的“取值类型”存在“列转行”时，其他“目标模型度量”的“取值类型”只能为“列转行”或“常量”。",
								"FAFSyncDataSchemaSaveValidator_17", "macc-faf-opplugin"));
				return;
			}
			
			SelectTypeEnum selectTypeEnum = SelectTypeEnum.getEnum(selectType);
			
			// Starting from an empty value means a select type with no matching case always adds
			// the fallback message.
			String value = "";
			String mesage;
			// Each case reads the field that belongs to that select type and prepares its message
			// in advance. The message is only used if that field turns out to be empty.
			switch (selectTypeEnum) {
				case MEASUREFIELD:
					value = row.getString("measurefield");
					mesage = String
							.format(ResManager.loadKDString("请填写“度量映射”第%d行：“数据源度量”。",
									"FAFSyncDataSchemaSaveValidator_1", "macc-faf-opplugin"), index + 1);
					break;
				case CONSTANT:
					value = row.getString("measuredefaultvalue");
					mesage = String
							.format(ResManager.loadKDString("请填写“度量映射”第%d行：“常量”。",
									"FAFSyncDataSchemaSaveValidator_2", "macc-faf-opplugin"), index + 1);
					break;
				case CONDITION:
					value = row.getString("condition_tag");
					mesage = String.format(
							ResManager.loadKDString("第%d行度量映射：条件取值不能为空，请录入。",
									"FAFSyncDataSchemaSaveValidator_3", "macc-faf-opplugin"),
							index + 1);
					break;
				case DIMMEASUREFIELD:
					value = row.getString("dimmeasurefield");
					mesage = String.format(ResManager.loadKDString("第%d行度量映射：数据源维度不能为空，请录入。",
							"FAFSyncDataSchemaSaveValidator_13", "macc-faf-opplugin"), index + 1);
					break;
				case COL2ROW:
					value = row.getString("col2rowtxt");
					mesage = String.format(ResManager.loadKDString("第%d行度量映射：列转行不能为空，请录入。",
							"FAFSyncDataSchemaSaveValidator_18", "macc-faf-opplugin"), index + 1);
					break;
				default:
					mesage = "no define measure selecttype.";
					break;
			}
			if (StringUtils.isEmpty(value)) {
				this.addErrorMessage(dataEntity, mesage);
			}
		}
	}
	
	/**
	 * 标签《维度映射》内数据校验
	 * 
	 * @param dataEntity
	 */
	private void validateDimensionEntry(ExtendedDataEntity dataEntity) {
		DynamicObjectCollection entityEntry = (DynamicObjectCollection)dataEntity
				.getValue("dimensionmapentry");
		// With no rows, the method returns after one error, so the sync model and data source are
		// never loaded.
		if (entityEntry == null || entityEntry.isEmpty()) {
			this.addErrorMessage(dataEntity,
					ResManager.loadKDString("维度映射内容不能为空，请录入。", "FAFSyncDataSchemaSaveValidator_7",
							"macc-faf-opplugin"));
			return;
		}
		long modelPkvalue = ((DynamicObject) dataEntity.getValue("analysismodel")).getLong("id");
		// The sync model supplies the organisation and period fields. Rows for those two
		// dimensions follow source-specific rules, and all other rows follow the mapping rule.
		DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelPkvalue);
		DynamicObject dataSource = (DynamicObject) dataEntity.getValue("datasource");
		DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum
				.getEnum(dataSource.getString("datasource_type"));
		// The row counter goes up at the end of every iteration, whether or not the row raised an
		// error.
		int rowIndex = 1;
		for (DynamicObject row : entityEntry) {
			// 维度
			DynamicObject dimension = row.getDynamicObject("dimension");
			String dimensionSelectType = row.getString("dimensionselecttype");
			Object dimPk = dimension.get("id");
			if (!Objects.equals(dimPk, syncModel.getOrgField().get("id"))
					&& !Objects.equals(dimPk, syncModel.getPeriodField().get("id"))) {
				// 非公司和期间维度：取值类型为映射时，映射关系必填
				if (StringUtils.isNotEmpty(dimensionSelectType)
						&& DimensionSelectTypeEnum.MAPPING
								.equals(DimensionSelectTypeEnum
										.getEnumByCode(dimensionSelectType))) {
					// Only the mapping select type needs a mapping relationship here. Rows with
					// other or blank select types pass without checks.
					if (row.getDynamicObject("mappingrelationship") == null) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
								"请填写“维度映射”第%d行：“映射关系”。",
								"FAFSyncDataSchemaSaveValidator_15", "macc-faf-opplugin"),
								rowIndex));
					}
				}
			} else {
				//如果是BCM和EPM数据源 默认公司和期间字段 数据源维度和映射关系不能同时为空
				switch (dataSourceTypeEnum) {
					//BCM和EPM数据源逻辑保持一致
					case BCM:
					case EPM: {
						// For organisation or period rows from BCM or EPM, either a data source
						// dimension or a mapping relationship is enough. The error appears only
						// when both are missing.
						if (StringUtils.isEmpty(row.getString("dimensionfield"))
								&& row.getString("mappingrelationship") == null) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
									"维度映射分录：“%s”的“数据源维度”和“映射关系”不能全部为空。",
									"FAFSyncDataSchemaSaveValidator_12", "macc-faf-opplugin"),
									dimension.getString("name")));
						}
						break;
					}
					case TEMPPORARY: {
						// For temporary sources, a source-dimension row needs its field and a
						// mapping row needs its relationship. Every other select type, including
						// blank, gets the unsupported-type error.
						if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionSelectType)) {
							if (StringUtils.isEmpty(row.getString("dimensionfield"))) {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
										"维度映射分录：“%s”的数据源维度不允许为空。",
										"FAFSyncDataSchemaSaveValidator_5", "macc-faf-opplugin"),
										dimension.getString("name")));
							}
						} else if (DimensionSelectTypeEnum.MAPPING.getCode()
								.equals(dimensionSelectType)) {
							Object object = row.get("mappingrelationship");
							if (object == null) {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
										"请填写“维度映射”第%d行：“映射关系”。",
										"FAFSyncDataSchemaSaveValidator_15", "macc-faf-opplugin"),
										rowIndex));
							}
						} else {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
									"维度映射分录：“%s”的“数据源维度”不支持当前取值类型。",
									"FAFSyncDataSchemaSaveValidator_16", "macc-faf-opplugin"),
									dimension.getString("name")));
						}
						break;
					}
					case INV_PERIODBALANCE: {
						// For period-balance sources, only the organisation row must name a data
						// source dimension; the period row may be left empty.
						if (!Objects.equals(dimPk, syncModel.getPeriodField().get("id"))) {
							//值均为数据源维度，且取值必填(期初余额表中，期间维度可以为空)
							if (StringUtils.isEmpty(row.getString("dimensionfield"))) {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
										"维度映射分录：“%s”的数据源维度不允许为空。",
										"FAFSyncDataSchemaSaveValidator_5", "macc-faf-opplugin"),
										dimension.getString("name")));
							}
						}
						break;
					}
					// 其他数据源：数据源维度必填
					default: {
						// Every other source type requires a data source dimension on both the
						// organisation row and the period row.
						if (StringUtils.isEmpty(row.getString("dimensionfield"))) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
									"维度映射分录：“%s”的数据源维度不允许为空。",
									"FAFSyncDataSchemaSaveValidator_5", "macc-faf-opplugin"),
									dimension.getString("name")));
						}
						break;
					}
				}
			}
			rowIndex++;
		}
	}
	
}
