/*
 * Wraps one analysis-model record from "pa_analysismodel" and exposes its dimensions, measures,
 * storage type and physical summary and detail tables. The org, period and account dimensions are
 * found lazily by one scan of the dimension entry, and column props, dimensions, measures and the
 * storage type are cached on first use. The storage type chooses which pair of fields holds the
 * table number and name: tablenumber/tablename or tablenumberck/tablenameck. For table lifecycle,
 * setTableNumber and setTableName fill the fields, createTable validates and saves metadata
 * through ModelMetaDesigner, saveTableChange checks the version first, and deleteTable drops the
 * metadata, blanks the fields and saves the record.
 */
package kd.macc.faf.designer.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.algox.XSQLBuilderType;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.bservice.system.Measure;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaDesigner;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.ModelVersionEnum;
import kd.macc.faf.mservice.ModelCommonServiceHelper;

/**
 * 分析模型
 */
public class ModelBusinessDynamic extends BusinessDynamic implements IndexSourceModel {

	private static final long serialVersionUID = -62922104422677173L;
	/**
	 * Cached storage type, null until getDataBaseType reads it from the record or setDatabaseType
	 * overrides it; it decides which table fields the setters, deleteTable and validNumber touch.
	 */
	private DataBaseType databaseType;
	/**
	 * The org, period and account dimensions are filled by generator; null means either no scan
	 * yet or no matching row in the dimension entry.
	 */
	private Dimension orgField = null;
	private Dimension periodField = null;
	private Dimension accountField = null;
	private Object periodtypeID;
	private Object accountTableId;// 科目表id
	private List<ColumnProp> columnProps;
	/**
	 * Unprefixed number last passed to setTableNumber; validNumber rebuilds the stored value from
	 * it, so setTableNumber must run before createTable on the same instance.
	 */
	private String inputTablenumber;
	private List<Dimension> dimensions;
	private List<Measure> measures;

	private ModelBusinessDynamic(DynamicObject dynamic) {
		super(dynamic);
	}

	/**
	 * 加载分析模型并创建业务对象
	 * 
	 * @param object
	 */
	public static ModelBusinessDynamic create(Object object) {
		// The instance holds the loaded record as its dynamic, and every getter and setter below
		// reads or writes that same object.
		DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, "pa_analysismodel");
		return new ModelBusinessDynamic(dynamic);
	}

	public Object getPeriodtypeID() {
		// If the model has no period dimension this stays null, so each call repeats the whole
		// scan.
		if (periodtypeID == null) {
			generator();
		}
		return periodtypeID;
	}

	public String getAccountTableType() {
		// Does not trigger generator itself, so it returns "" until some other getter has run the
		// scan and found an account table id.
		if (accountField != null && accountTableId != null) {
			return accountField.getDynamic().getString("grouptype");
		}
		return "";
	}

	public Object getAccountTableId() {
		if (accountTableId == null) {
			generator();
		}
		return accountTableId;
	}

	/**
	 * Assigns fields without resetting them first; when several rows share a necessity code, the
	 * last row wins. A failure anywhere in the scan is rethrown through FAFUtils.throwEx.
	 */
	private void generator() {
		try {
			// 遍历分录，判断维度字段是否为“组织”、“期间”、“科目”中的任意一个
			DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
			for (DynamicObject dyn : entry) {
				DynamicObject dynamicObject = dyn.getDynamicObject("dimension");
				String necessity = dyn.getString("necessity_dim");
				if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
					orgField = Dimension.create(dynamicObject);
				}
				if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
					periodField = Dimension.create(dynamicObject);
					periodtypeID = dynamicObject.get("group_id");
				}
				if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
					accountField = Dimension.create(dynamicObject);
					// The account table id is taken only when the dimension source is pa_account
					// or bd_accountview; any other source leaves it null while accountField is
					// still set.
					if (StringUtils.equals(dynamicObject.getString("dimensionsource_id"), "pa_account")
							|| StringUtils.equals(dynamicObject.getString("dimensionsource_id"),
									"bd_accountview")) {
						accountTableId = dynamicObject.get("group_id");
					}
				}
			}
		} catch (Exception ex) {
			FAFUtils.throwEx("this model setting is erro", ex);
		}
	}

	/**
	 * 获取维度集合
	 */
	public DynamicObjectCollection getDimensionEntry() {
		return dynamic.getDynamicObjectCollection("dimension_entry");
	}

	/**
	 * 获取度量集合
	 */
	public DynamicObjectCollection getMeasureEntry() {
		return dynamic.getDynamicObjectCollection("measure_entry");
	}

	/**
	 * 获取所有字段
	 */
	public List<ColumnProp> getAllColumn() {
		// Built once per instance, so entries or storage type changed afterwards are not
		// reflected.
		if (columnProps == null) {
			DynamicObjectCollection dEntry = getDimensionEntry();
			DynamicObjectCollection mEntry = getMeasureEntry();
			columnProps = new ArrayList<>(dEntry.size() + mEntry.size());
			for (DynamicObject dynamicObject : dEntry) {
				// Dimension columns take the storage type code, so getDataBaseType must resolve
				// here and column types follow the storage type.
				columnProps.add(DimensionProp.create(dynamicObject, getDataBaseType().getCode()));
			}
			for (DynamicObject dynamicObject : mEntry) {
				columnProps.add(MeasureProp.create(dynamicObject));
			}
			// Sorting by index mixes dimension and measure columns by their own index rather than
			// by entry order, e.g. dimensions at 1 and 3 and a measure at 2 come out as 1, 2, 3.
			columnProps.sort(Comparator.comparingInt(ColumnProp::getIndex));
		}
		return columnProps;
	}

	public ColumnProp getColumnProp(String key) {
		// Linear search over the cached columns; returns null when no key matches, and a null key
		// matches a column whose key is null.
		List<ColumnProp> allColumn = getAllColumn();
		for (ColumnProp prop : allColumn) {
			if (Objects.equals(key, prop.getKey())) {
				return prop;
			}
		}
		return null;
	}

	public DataBaseType getDataBaseType() {
		if (databaseType == null) {
			databaseType = DataBaseType.getEnum(getDynamic());
		}
		return databaseType;
	}

	public void setDatabaseType(DataBaseType databaseType) {
		this.databaseType = databaseType;
	}

	public String getOrgNumber() {
		// Throws like getOrgField when the model has no org dimension.
		return getOrgField().getNumber();
	}

	@Override
	public Dimension getOrgField() {
		if (orgField == null) {
			generator();
		}
		// Still null after a scan means the model lacks an org dimension, which is treated as a
		// mandatory-field error naming the model number.
		if (orgField == null) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"分析模型“%s”的必要维度“组织”不能为空。", "ModelBusinessDynamic_13", "macc-faf-business"),
					this.getNumber()));
		}
		return orgField;
	}

	public String getPeriodNumber() {
		return getPeriodField().getNumber();
	}

	@Override
	public Dimension getPeriodField() {
		if (periodField == null) {
			generator();
		}
		if (periodField == null) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"分析模型“%s”的必要维度“时间/期间”不能为空。", "ModelBusinessDynamic_14", "macc-faf-business"),
					this.getNumber()));
		}
		return periodField;
	}
	/**
	 * Returns the base entity number of the period dimension; getPeriodField throws if the model
	 * has none.
	 */
	public String getPeriodEntityId() {
		Dimension field = getPeriodField();
		if (field != null) {
			return field.getBaseEntityNumber();
		}
		return "";
	}


	public String getAccountNumber() {
		if (accountField == null) {
			generator();
		}
		// Unlike org and period, a missing account dimension raises a plain message without a
		// localized resource.
		if (accountField == null) {
			throw new KDBizException("not account period.");
		}
		return accountField.getNumber();
	}

	/**
	 * 获取当前存储类型的数据表编号
	 */
	public String getTableNumberView() {
		return ModelCommonServiceHelper.getTableNumberView(getDataBaseType(), getDynamic());
	}

	/**
	 * 获取当前存储类型的数据表名称
	 */
	public String getTableNameView() {
		return ModelCommonServiceHelper.getTableNameView(getDataBaseType(), getDynamic());
	}

	/**
	 * 汇总数据表名
	 */
	public String getTableNumber() {
		return ModelCommonServiceHelper.getTableNumber(getDynamic());
	}

	/**
	 * Example: "001" under DEFAULT stores "dyn001" in tablenumber, and under FAF_CK stores
	 * "dym001" in tablenumberck; any other storage type sets neither. The view number is then
	 * recomputed from the current storage type.
	 */
	public void setTableNumber(String tablenumber) {
		this.inputTablenumber = tablenumber;
		DataBaseType dataBaseType = getDataBaseType();
		if (DataBaseType.DEFAULT.eq(dataBaseType)) {
			getDynamic().set("tablenumber", String.format("dyn%s", tablenumber));
		} else if (DataBaseType.FAF_CK.eq(dataBaseType)) {
			getDynamic().set("tablenumberck", String.format("dym%s", tablenumber));
		}
		getDynamic().set("tablenumberview", getTableNumberView());
	}

	public String getTableNumber_d() {
		// Detail table number is the summary number with "_d" appended.
		return String.format("%s_d", getTableNumber());
	}

	public void setTableName(String tablename) {
		// Only the name field of the current storage type is written; the view name is then
		// recomputed through the helper.
		DataBaseType dataBaseType = getDataBaseType();
		if (DataBaseType.DEFAULT.eq(dataBaseType)) {
			getDynamic().set("tablename", tablename);
		} else if (DataBaseType.FAF_CK.eq(dataBaseType)) {
			getDynamic().set("tablenameck", tablename);
		}
		getDynamic().set("tablenameview", getTableNameView());
	}

	/**
	 * 创建汇总表元数据设计器
	 */
	public MetaDesigner createMetaDesigner() {
		String tableNameView = ModelCommonServiceHelper.getTableNameView(getDataBaseType(), getDynamic());
		// Summary table designer: the display name is stored under the zh_CN locale and summing
		// merge is turned on.
		LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), tableNameView);
		MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber(), tableName);
		metaDesigner.setSummingMerge(Boolean.TRUE);
		return metaDesigner;
	}

	/**
	 * 创建明细表元数据设计器
	 */
	public MetaDesigner createMetaDesigner_d() {
		// Uses the helper's single-argument overload, without the storage type, and the detail
		// designer has summing merge turned off.
		String tableNameView = ModelCommonServiceHelper.getTableNameView(getDynamic());
		String tableName_d = String.format(
				ResManager.loadKDString("%s_明细表", "ModelBusinessDynamic_2", "macc-faf-business"),
				tableNameView);
		LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), tableName_d);
		MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber_d(), tableName);
		metaDesigner.setSummingMerge(Boolean.FALSE);
		return metaDesigner;
	}

	/**
	 * 校验能否删除数据表，未保存的模型返回true
	 */
	public boolean cancelDeleteTable() {
		// An id of 0 means the model was never saved, so true is returned with no checks;
		// otherwise every failed check throws and false means deletion may proceed.
		long pkvalue = getDynamic().getLong("id");
		if (pkvalue == 0) {
			return true;
		}
		String tableNameView = getTableNameView();
		if (StringUtils.isBlank(tableNameView)) {
			throw new KDBizException(
					ResManager.loadKDString("该分析模型还未创建数据表，请先创建数据表。", "ModelBusinessDynamic_9", "macc-faf-business"));
		}
		String tableNumber = getTableNumber();
		String tableNumber_d = getTableNumber_d();
		if (ModelBusinessServiceHelper.isExistUnFinishedTask(pkvalue)) {
			throw new KDBizException(ResManager.loadKDString("该分析模型目前有待执行或执行中的任务，无法删除数据表。", "ModelBusinessDynamic_3",
					"macc-faf-business"));
		}
		// The sharding check applies only to non-CK storage, and either table being sharded blocks
		// deletion.
		if (!isCK()) {
			if (ModelCommonServiceHelper.isShardingEntity(tableNumber_d)
					|| ModelCommonServiceHelper.isShardingEntity(tableNumber)) {
				throw new KDBizException(
						ResManager.loadKDString("该分析模型的数据表已做水平分表，无法删除数据表。", "ModelBusinessDynamic_4", "macc-faf-business"));
			}
		}
		return false;
	}

	/**
	 * 判断汇总数据表是否存在<br>
	 */
	@Override
	public boolean exsitTable() {
		String tableNumberView = getTableNumberView();
		// A blank view number returns false without querying metadata.
		if (StringUtils.isNotBlank(tableNumberView)) {
			return MetadataDao.checkNumber(tableNumberView);
		}
		return false;
	}

	/**
	 * 判断明细数据表是否存在<br>
	 */
	public boolean exsitTable_d() {
		String tableNumberView = getTableNumberView();
		if (StringUtils.isNotBlank(tableNumberView)) {
			// Checks the detail table, whose number is the view number plus "_d".
			return MetadataDao.checkNumber(String.format("%s_d", tableNumberView));
		}
		return false;
	}

	/**
	 * 创建数据表
	 */
	public void createTable() {
		// Order matters: field presence, then uniqueness against other models and existing
		// metadata, then the metadata save.
		validInput();
		validNumber();
		ModelMetaDesigner.create(this).save();
	}

	/**
	 * 校验数据表名和数据表编码
	 */
	public void validInput() {
		if (StringUtils.isBlank(getTableNumberView())) {
			throw new KDBizException(ResManager.loadKDString("请先填写分析模型“数据表编号”。", "ModelBusinessDynamic_0",
					"macc-faf-business"));
		}
		if (StringUtils.isBlank(getTableNameView())) {
			throw new KDBizException(
					ResManager.loadKDString("请先填写分析模型“数据表名称”。", "ModelBusinessDynamic_1", "macc-faf-business"));
		}
	}

	private void validNumber() {
		boolean exists = false;
		DataBaseType dataBaseType = getDataBaseType();
		// Example: input "001" under DEFAULT queries tablenumber = "dyn001". For a storage type
		// other than DEFAULT or FAF_CK no query runs and exists stays false.
		if (DataBaseType.DEFAULT.eq(dataBaseType)) {
			exists = QueryServiceHelper.exists("pa_analysismodel",
					new QFilter("tablenumber", "=",
							String.format("dyn%s", inputTablenumber)).toArray());
		} else if (DataBaseType.FAF_CK.eq(dataBaseType)) {
			exists = QueryServiceHelper.exists("pa_analysismodel",
					new QFilter("tablenumberck", "=",
							String.format("dym%s", inputTablenumber)).toArray());
		}
		if (exists) {
			throw new KDBizException(ResManager.loadKDString("当前“数据表编号”已被使用，请修改后重试。", "ModelBusinessDynamic_10",
					"macc-faf-business"));
		}
		// Even with no model holding the number, existing metadata under the view number or its
		// "_d" form blocks creation.
		if (exsitTable()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("存在标识为“%s”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "ModelBusinessDynamic_11",
							"macc-faf-business"),
					getTableNumberView()));
		}
		if (exsitTable_d()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("存在标识为“%s_d”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "ModelBusinessDynamic_12",
							"macc-faf-business"),
					getTableNumberView()));
		}
	}

	/**
	 * 保存数据表更改
	 */
	public boolean saveTableChange() {
		validVersion();
		ModelMetaDesigner designer = ModelMetaDesigner.create(this);
		return designer.saveTableChange();
	}

	public void validVersion() {
		String tablenumber = getTableNumberView();
		// A model without a table skips the check; one with a table must have version "1".
		if (StringUtils.isBlank(tablenumber)) {
			return;
		}
		if (!Objects.equals(getDynamic().getString("version"), "1")) {
			throw new KDBizException(
					ResManager.loadKDString("当前分析模型版本过低，暂不支持该操作，请先完成分析模型升级。", "ModelBusinessDynamic_5",
							"macc-faf-business"));
		}
	}

	public void saveChange() {
		// Marks the record with the new version code before saving, so a later validVersion can
		// pass once that code is "1".
		getDynamic().set("version", ModelVersionEnum.new_version.getCodeStr());
		SaveServiceHelper.save(new DynamicObject[] { getDynamic() });
	}

	/**
	 * 删除数据表
	 */
	public void deleteTable() {
		DataBaseType dataBaseType = getDataBaseType();
		// Metadata is deleted first, and only the current storage type's fields are blanked; both
		// view fields are always cleared before the record is saved.
		ModelMetaDesigner.create(this).delete();
		if (DataBaseType.DEFAULT.eq(dataBaseType)) {
			getDynamic().set("tablenumber", "");
			getDynamic().set("tablename", "");
		} else if (DataBaseType.FAF_CK.eq(dataBaseType)) {
			getDynamic().set("tablenumberck", "");
			getDynamic().set("tablenameck", "");
		}
		getDynamic().set("tablenumberview", "");
		getDynamic().set("tablenameview", "");
		SaveServiceHelper.save(new DynamicObject[] { getDynamic() });
	}

	/**
	 * 查询当前模型明细数据表中是否存在数据（不加过滤条件）
	 */
	public boolean exsitData() {
		// Short-circuits, so no data query runs when detail metadata is missing; the "1=1" filter
		// matches any row.
		return exsitTable_d()
				&& QueryServiceHelper.exists(getTableNumber_d(), QFilter.of("1=1").toArray());
	}

	/**
	 * 查询当前模型相应表两种存储类型数据库中是否存在数据
	 * 
	 */
	public boolean anyDbExsitData() {
		// Overwrites the cached storage type as a side effect: the instance is left on DEFAULT if
		// data was found there and on FAF_CK otherwise.
		setDatabaseType(DataBaseType.DEFAULT);
		if (exsitData()) {
			return true;
		}
		setDatabaseType(DataBaseType.FAF_CK);
		return exsitData();
	}

	public void validToUse() {
		// Checks run in order: table name present, version, summary metadata, then detail
		// metadata; the first failure throws with the model name.
		if (StringUtils.isBlank(getTableNameView())) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("分析模型“%s”数据表未创建或已删除。", "ModelBusinessDynamic_6",
							"macc-faf-business"), getDynamic().getString("name")));
		}
		validVersion();
		if (!exsitTable()) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("分析模型“%s”汇总数据表元数据不存在，请确认是否被删除。", "ModelBusinessDynamic_7",
							"macc-faf-business"), getDynamic().getString("name")));
		}
		if (!exsitTable_d()) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("分析模型“%s”明细数据表元数据不存在，请确认是否被删除。", "ModelBusinessDynamic_8",
							"macc-faf-business"), getDynamic().getString("name")));
		}
	}
	public QFilter getPeriodTypeFilter() {
		// getPeriodEntityId runs the scan if needed, which fills periodtypeID before it is read
		// below. Only a bd_period source gets a filter (this period type, non-adjustment periods),
		// and every other source gets null.
		String periodEntityid = getPeriodEntityId();
		if(Objects.equals("bd_period",periodEntityid)) {
			return new QFilter("periodtype","=",periodtypeID)
					.and("isadjustperiod","=","0");
		}
		return null;
	}

	/**
	 * 判断当前系统期间非调整期的最新期间
	 */
	public Object getNowPrePeriodId() {
		return ModelBusinessServiceHelper.getNowPrePeriodId(getPeriodEntityId(), getPeriodTypeFilter());
	}

	/**
	 * 获取所属体系
	 */
	public Object getSystemPkvalue() {
		// getLong returns a primitive, so a missing system reads as 0 boxed to Long.
		return getDynamic().getLong("analysis_system_id");
	}

	/**
	 * 判断存储类型是否为CK
	 */
	public boolean isCK() {
		return DataBaseType.FAF_CK.eq(getDataBaseType());
	}

	/**
	 * 构建明细表的增SQL构造器<br>
	 * 自动入库字段为分析模型默认自动加字段<br>
	 */
	public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta, String sourceformid) {
		XSQLBuilder builder = this.buildXSQLBuilderInsert(getTableNumber_d(), rowMeta);
		// Fixed status columns for detail rows: collect status 0, operation status 1 for CK
		// storage and 0 otherwise, plus the source form id.
		builder.insert("fcollectstatus", 0L).insert("foperationstatus", isCK() ? 1L : 0L).insert("fdatastatus", 0L)
				.insert("fdel", 0L).insert("fsituationtype", 0L).insert("foffstatus", 0L).insert("fsourceformid",
						sourceformid);

		return builder;
	}

	/**
	 * 构建汇总表的增SQL构造器<br>
	 * 自动入库字段为分析模型默认自动加字段<br>
	 */
	public XSQLBuilder buildXSQLBuilderInsertSum(RowMeta rowMeta) {
		XSQLBuilder builder = this.buildXSQLBuilderInsert(getTableNumber(), rowMeta);
		// Summary rows are written with collect status 1 and carry no source form id.
		builder.insert("fcollectstatus", 1L).insert("foperationstatus", 0L).insert("fdatastatus", 0L).insert("fdel", 0L)
				.insert("fsituationtype", 0L).insert("foffstatus", 0L);

		return builder;
	}


	private XSQLBuilder buildXSQLBuilderInsert(String entityname, RowMeta rowMeta) {
		// Table name is "t_" plus the entity number, and each row field becomes an "f"-prefixed
		// column, e.g. field "amount" into entity "x_d" gives column "famount" in "t_x_d".
		XSQLBuilder builder = new XSQLBuilder(String.format("t_%s", entityname), XSQLBuilderType.INSERT);
		Field[] rowMetaFields = rowMeta.getFields();
		for (Field field : rowMetaFields) {
			builder.insert("f" + field.getName(), field.getDataType());
		}
		return builder;
	}

	/**
	 * 判断汇总表中字段是否存在
	 * 
	 * @param fieldKey
	 */
	public boolean existField(String fieldKey) {
		// Looks the field up only in the summary entity's cached metadata, not the detail one.
		return EntityMetadataCache.getDataEntityType(getTableNumber()).getAllFields().containsKey(fieldKey);
	}

	@Override
	public String getModelType() {
		return "0";
	}

	@Override
	public String getEntitynumber() {
		return getTableNumber();
	}

	@Override
	public List<Dimension> getDimensions() {
		if (dimensions == null) {
			dimensions = new ArrayList<>();
			DynamicObjectCollection entryEntity = getDimensionEntry();
			for (DynamicObject dynamicObject : entryEntity) {
				// Each dimension is rebuilt from its primary key, unlike generator, which builds
				// from the loaded object; the list is cached after the first call.
				DynamicObject dimensionDyn = dynamicObject.getDynamicObject("dimension");
				dimensions.add(Dimension.create(dimensionDyn.getPkValue()));
			}
		}
		return dimensions;
	}

	@Override
	public List<Measure> getMeasures() {
		if (measures == null) {
			measures = new ArrayList<>();
			DynamicObjectCollection entryEntity = getMeasureEntry();
			for (DynamicObject dynamicObject : entryEntity) {
				// Measures are likewise rebuilt by primary key and cached in entry order.
				DynamicObject measureDyn = dynamicObject.getDynamicObject("measure");
				measures.add(Measure.create(measureDyn.getPkValue()));
			}
		}
		return measures;
	}
}
