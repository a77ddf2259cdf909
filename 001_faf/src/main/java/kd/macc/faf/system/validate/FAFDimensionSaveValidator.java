/*
 * Checks dimension records before they are saved. If a saved record is already referenced
 * elsewhere, it compares the stored copy with the incoming one, first on a fixed set of locked
 * fields and then on the display-field entry, and stops at the first failure. After that it checks
 * that the source has a name property, that the number is unique in pa_measure within the same
 * system, that a group is set, and that the entry content required by the dimension type is
 * present.
 */
package kd.macc.faf.system.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 *
 * 维度表引用控制：部分业务数据如果已被其他单据引用，则不能任意修改部分信息。
 *
 */
public class FAFDimensionSaveValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			validateEntry(dataEntity);
		}
	}

	private void validateEntry(ExtendedDataEntity dataEntity) {
		DynamicObject newEntity = (DynamicObject) dataEntity.getDataEntity();

		Long pkvalue = (Long) dataEntity.getBillPkId();
		// A primary key of zero or less skips the reference checks, so only records that already
		// have a positive key are compared with their stored copy.
		if (pkvalue > 0L && BaseDataRefrenceHelper.isRefrenced(this.getEntityKey(), pkvalue)) {
			List<String> excludeFields = new ArrayList<>(2);
			List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs(this.getEntityKey(), pkvalue);
			// When the only reference comes from pa_measure, a changed group is tolerated, so
			// group is left out of the comparison. With two or more references, or a single one
			// from another entity, group is still compared.
			if (!CollectionUtils.isEmpty(allRefs) && allRefs.size() == 1
					&& "pa_measure".equals(((BaseDataRefenceKey) allRefs.get(0)).getRefEntityKey())) {
				excludeFields.add("group");
			}

			// The stored version is loaded with the same dynamic type as the incoming entity, so
			// both expose the same properties for the field-by-field comparison.
			DynamicObject oldEntity = (DynamicObject) BusinessDataServiceHelper.loadSingle(pkvalue,
					dataEntity.getDataEntity().getDynamicObjectType());
			boolean valid = valid(oldEntity, newEntity, excludeFields);
			if (!valid) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("维度已被引用，不能修改基本信息。", "FAFDimensionSaveValidator_0", "macc-faf-opplugin"));
				// Returns early, so a changed referenced record gets a single error and none of
				// the later checks run for it.
				return;
			}

			// The stored dimension type is used here. Because dimensiontype is one of the compared
			// fields, it already equals the incoming value at this point.
			String oldDimensionType = oldEntity.getString("dimensiontype");
			if (FAFDimensionTypeEnum.DATABASE.eqScene(oldDimensionType)
					|| FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(oldDimensionType)) {
				DynamicObjectCollection oldentry = oldEntity.getDynamicObjectCollection("dimensionentryentity");
				DynamicObjectCollection entry = newEntity.getDynamicObjectCollection("dimensionentryentity");
				boolean validentry = valid(oldentry, entry);
				if (!validentry) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("当前维度已被引用，分析模型显示字段允许新增，不允许删除。", "FAFDimensionSaveValidator_1",
									"macc-faf-opplugin"));
					return;
				}
			}
		}

		// The checks from here on run for every record that got past the reference checks,
		// including records with no positive key.
		String dimensionType = (String) dataEntity.getValue("dimensiontype");
		if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
			DynamicObject baseData = (DynamicObject) dataEntity.getValue("dimensionsource");
			// The source's id value is used as an entity key to read its metadata. A missing
			// source, or a source type with no property named name, is rejected.
			if (baseData == null || EntityMetadataCache.getDataEntityType(baseData.getString("id")).getProperties()
					.stream().map(IMetadata::getName).noneMatch(propName -> "name".equals(propName))) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("该基础资料没有name属性，暂不支持配置对应的维度。", "FAFDimensionSaveValidator_3",
								"macc-faf-opplugin"));
			}
		}

		Object dimensionNumber = dataEntity.getValue("number");
		DynamicObject system = (DynamicObject) dataEntity.getValue("system");
		QFilter qFilter = new QFilter("number", "=", dimensionNumber);
		qFilter.and("system", "=", system.getPkValue());
		// Any pa_measure row with the same number in the same system is reported as a duplicate
		// number.
		boolean numberExists = QueryServiceHelper.exists("pa_measure", new QFilter[] { qFilter });
		if (numberExists) {
			String message = ResManager.loadKDString("“编号”已存在。", "FAFDimensionSaveValidator_4",
					"macc-faf-opplugin");
			addErrorMessage(dataEntity, message);
		}
		String value = (String) dataEntity.getValue("typefield");
		// When a type field is filled in, a group must also be chosen; a group_id of null or 0
		// both count as empty.
		if (StringUtils.isNotEmpty(value)) {
			Long group = (Long) dataEntity.getValue("group_id");
			if (group == null || group.longValue() == 0L) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("请按要求填写“字段值”。", "FAFDimensionSaveValidator_5", "macc-faf-opplugin"));
			}
		}

		// Database and assistant-data dimensions need at least one display-field row.
		if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)
				|| FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensionType)) {
			DynamicObjectCollection entryEntity = dataEntity.getDataEntity()
					.getDynamicObjectCollection("dimensionentryentity");
			if (entryEntity.isEmpty()) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("请填写“分析模型显示字段”。", "FAFDimensionSaveValidator_6", "macc-faf-opplugin"));
			}
		} else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensionType)) {
			// Enum dimensions reuse the platform's required-field validator on the
			// entryentityenums entry. It is given an empty validation-meta list and the save
			// operation, runs on this one entity only, and each of its errors is copied onto this
			// validator's result.
			EntryProp property = (EntryProp) newEntity.getDynamicObjectType().getProperty("entryentityenums");
			RequiredValidator validator = new RequiredValidator((IDataEntityProperty) property, property.getName(),
					property.getDisplayName().toString(), property.getValueComparator());
			List<Map<String, Object>> validationMeta = new ArrayList<>();
			ValidateContext validateContext = new ValidateContext(validationMeta,
					newEntity.getDataEntityType().getName(), "save", null);

			validator.setValidateContext(validateContext);
			validator.setDataEntities(new ExtendedDataEntity[] { dataEntity });
			validator.validate();
			ValidateResult validateResult = validator.getValidateResult();
			for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
				this.addErrorMessage(dataEntity, info.getMessage());
			}
		}
	}

	/**
	 * Lower-case names of the fields locked once a dimension is referenced. Property names are
	 * lowered before lookup, so entries here must stay lower-case to match.
	 */
	private static final Set<String> fields = new HashSet<>();

	static {
		fields.add("number");
		fields.add("system");
		fields.add("dimensiontype");
		fields.add("isdefault");
		fields.add("dimensionsource");
		fields.add("assistantsource");

		fields.add("grouptype");
		fields.add("group");
	}

	//  部分字段比较
	private boolean valid(DynamicObject oldDyn, DynamicObject dyn, List<String> excludeFields) {
		// Walks the stored object's properties and skips excluded names, names outside the locked
		// set, and entry properties. It returns false at the first difference and true when every
		// remaining field matches.
		DynamicObjectType type = oldDyn.getDynamicObjectType();
		DataEntityPropertyCollection properties = type.getProperties();
		for (IDataEntityProperty property : properties) {

			String propertyName = property.getName().toLowerCase();
			if ((!CollectionUtils.isEmpty(excludeFields) && excludeFields.contains(propertyName))
					|| !fields.contains(propertyName) || property instanceof EntryProp) {
				continue;
			}

			boolean equals;
			// Multilingual text is compared through its string form rather than the underlying
			// value object.
			if (property instanceof MuliLangTextProp) {
				equals = Objects.equals(oldDyn.getString(property), dyn.getString(property));
			} else {
				equals = myEquals(oldDyn.get(property), dyn.get(property));
			}

			if (!equals) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Treats empty string and null as the same value. Old "" with new null gives true, old "A"
	 * with new null gives false, and old null with new "B" gives false.
	 */
	private boolean myEquals(Object a, Object b) {
		if ((!"".equals(a) && a != null)) {
			return Objects.equals(a, b);
		} else {
			return "".equals(b) || b == null;
		}
	}

	// 验证更改前后的分录
	private boolean valid(DynamicObjectCollection oldcoll, DynamicObjectCollection ncoll) {
		// 新分录行数少于原始分录，则不允许
		if (oldcoll.size() > ncoll.size()) {
			return false;
		}
		// 原始分录如果删除了行，则不允许
		if (ncoll.getDeleteRows().size() > 0) {
			return false;
		}

		// 原始单据分录行是否可以在新单据中找到
		Set<String> collect = (Set<String>) ncoll.stream()
				.map(dynamicObject -> dynamicObject.getString("fieldnumber"))
				.collect(Collectors.toSet());
		// Rows are matched by fieldnumber only, so reordering and added rows are allowed. Old rows
		// A, B against new rows B, A, C pass, while old A, B against new A, C fails because B is
		// missing.
		for (DynamicObject o : oldcoll) {
			if (!collect.contains(o.getString("fieldnumber"))) {
				return false;
			}
		}
		return true;
	}
}
