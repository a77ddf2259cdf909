/*
 * Wraps one dimension row of an analysis model and turns it into a column field for the model's
 * generated table. The row's "dimension" reference is read again as a pa_dimension record through
 * the cache on each access. The dimension type decides which field kind createField builds:
 * assistant data, basedata, combo, text or date-time. The key is the dimension number, and the
 * column name puts "f" in front of it. Reference properties come from the row's own field number
 * list, or else from the base entity's name property.
 */
package kd.macc.faf.designer.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaUtil;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 维度字段
 * 
 * @see ColumnProp
 */
public class IndexModelDimensionProp extends BusinessDynamic implements ColumnProp {
	private static final long serialVersionUID = 1302235121505312720L;
	
	/** 字段模型 */
	private Field<?> field;
	
	private IndexModelDimensionProp(DynamicObject dynamic) {
		super(dynamic);
	}
	
	/**
	 * @param dynamicObject 分析模型-维度明细动态对象
	 * @return 维度字段
	 */
	public static IndexModelDimensionProp create(DynamicObject dynamicObject) {
		return new IndexModelDimensionProp(dynamicObject);
	}
	
	/**
	 * @return 维度动态对象
	 */
	public DynamicObject getDimension() {
		// Only the primary key of the row's reference is used here. The full pa_dimension record
		// is then loaded from the cache, so every caller of getDimension repeats this lookup.
		Object pkValue = getDynamic().getDynamicObject("dimension").getPkValue();
		return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_dimension");
	}
	
	/**
	 * @return 维度类型
	 * @see FAFDimensionTypeEnum
	 */
	public FAFDimensionTypeEnum getDimensiontype() {
		// A missing dimension record yields null instead of a type.
		if (getDimension() == null) {
			return null;
		}
		
		return FAFDimensionTypeEnum.getEnum(getDimension().getString("dimensiontype"));
	}

	/**
	 * 获取维度字段对应的基础资料已发布(存在)实体标识
	 * 
	 * @return 维度字段基础资料视图标识
	 */
	public String getBaseEntityNumber() {
		FAFDimensionTypeEnum dimensionTypeEnum = getDimensiontype();
		// Only basedata, assistant data and period dimensions map to an entity. For a basedata
		// dimension, the entity number is the dimension's configured source id. Enum, other and
		// date dimensions have no backing entity and give null.
		switch (dimensionTypeEnum) {
		case DATABASE:
			return getDimension().getString("dimensionsource_id");
		case ASSISTANTDATA:
			return "bos_assistantdata_detail";
		case PERIOD:
			return "pa_analysisperiod";
		case DENUMS:
			return null;
		case OTHER:
			return null;
		case DATE:
			return null;
		}

		return null;
	}
	
	/**
	 * @return 辅助资料类型
	 */
	public Long getAssistanttype() {
		return getDimension().getLong("assistantsource_id");
	}
	
	/**
	 * @return 引用属性
	 */
	public List<RefProp> getRefProps() {
		// fieldnumber holds a comma-separated list. For example, "name,number" gives two RefProps,
		// "name" and "number". Only the whole string is trimmed, so any spaces after a comma stay
		// part of the next name.
		String fieldNumberTag = getDynamic().getString("fieldnumber");
		if (StringUtils.isNotBlank(fieldNumberTag)) {
			return Arrays.stream(fieldNumberTag.trim().split(","))
					.map(RefProp::new)
					.collect(Collectors.toList());
		}

		// With no explicit list, this falls back to the name property of the base entity. That
		// happens only when the entity's metadata is a BasedataEntityType; every other case
		// returns an empty list.
		String baseEntityNumber = getBaseEntityNumber();
		if (baseEntityNumber != null) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityNumber);
			if (dataEntityType instanceof BasedataEntityType) {
				return Collections.singletonList(new RefProp(((BasedataEntityType)dataEntityType).getNameProperty()));
			}
		}

		return Collections.emptyList();
	}

	/**
	 * @return 下拉列表
	 */
	private List<ComboItem> getComboItemList() {
		// Each enum entry becomes a combo item whose sequence is its position. For example, the
		// third entry gets 2, with its title as caption and its value as the stored value.
		DynamicObjectCollection collection = getDimension().getDynamicObjectCollection("entryentityenums");
		List<ComboItem> comboItems = new ArrayList<>(collection.size());
		for (int i = 0; i < collection.size(); i++) {
			DynamicObject dynamic = (DynamicObject) collection.get(i);
			comboItems.add(new ComboItem(i, new LocaleString(dynamic.getString("title")), dynamic.getString("value")));
		}
		
		return comboItems;
	}

	@Override
	public String getKey() {
		return getDimension().getString("number");
	}

	@Override
	public String getFieldName() {
		// For example, a dimension numbered "org" gives the column name "forg".
		return String.format("f%s", getKey());
	}

	@Override
	public LocaleString getDisplayName() {
		return MetaUtil.toLocaleString(getDimension().getLocaleString("name"));
	}

	@Override
	public Field<?> createField() {
		// The field is built only once. Assistant data is tested before the basedata scene check,
		// so an assistant dimension always takes the first branch.
		if (field == null) {
			FAFDimensionTypeEnum dimensiontype = getDimensiontype();
			if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensiontype)) {
				AssistantField field = new AssistantField(); // 维度-辅助资料
				field.setKey(getKey());
				field.setFieldName(getFieldName());
				field.setDisplayProp("name");
				field.setName(getDisplayName());
				field.setAsstTypeId(String.valueOf(getAssistanttype()));
				field.getRefProps().addAll(getRefProps());
				this.field = field;
			} else if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) { // 维度-基础资料或期间区间
				BasedataField field = new BasedataField();
				field.setKey(getKey());
				field.setFieldName(getFieldName());
				field.setName(getDisplayName());
				field.setDisplayProp("name");
				// The base entity id is resolved from the entity number that getBaseEntityNumber
				// returns, looked up in entity metadata.
				field.setBaseEntityId(MetadataDao.getIdByNumber(getBaseEntityNumber(), MetaCategory.Entity));
				field.getRefProps().addAll(getRefProps());
				this.field = field;
			} else if (FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) { // 枚举下拉列表
				ComboField field = new ComboField();
				field.setKey(getKey());
				field.setFieldName(getFieldName());
				field.setName(getDisplayName());
				field.setItems(getComboItemList());
				this.field = field;
			} else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)) {
				TextField field = new TextField();
				field.setKey(getKey());
				field.setFieldName(getFieldName());
				field.setName(getDisplayName());
				// Free-text dimensions are stored in columns capped at 255 characters.
				field.setMaxLength(255);
				this.field = field;
			} else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
				DateTimeField field = new DateTimeField();
				field.setKey(getKey());
				field.setFieldName(getFieldName());
				field.setName(getDisplayName());
				// Date dimensions are made required here, whatever their necessity code is.
				field.setMustInput(true);
				this.field = field;
			} else {
				// Any unmatched type, including a null type, ends here. The field stays null, so
				// the next call runs the branches again.
				throw new KDBizException("not support this type dimension.");//不支持该维度类型
			}
		}

		// This runs on every call, cached field included. Any necessity code that
		// DimensionNecessityEnum recognises makes the field required, not only the org or period
		// code. Nothing here sets the flag back to false.
		if (DimensionNecessityEnum.getEnum(getDynamic().getString("necessitydim")) != null) {
			field.setMustInput(true); //必要维度设为必输
		}

		return field;
	}

	public boolean isOrg(){
		// isOrg and isPeriod compare the row's raw necessity code with the enum codes.
		return Objects.equals(DimensionNecessityEnum.ORG.getCode(), getDynamic().getString("necessitydim"));
	}

	public boolean isPeriod(){
		return Objects.equals(DimensionNecessityEnum.PERIOD.getCode(), getDynamic().getString("necessitydim"));
	}
}
