/*
 * Wraps one pa_dimension record as a serializable dimension description. Every constructor ends in
 * init, which copies the number, name and group and resolves the dimension type. For
 * database-backed types, init also finds the source entity number and its name property from
 * cached metadata. The data type chosen from the dimension type then drives getDimDefaultPKValue
 * and parseDimPKValue, which turn raw member keys into the Long, String or epoch-millisecond form
 * the dimension uses.
 */
package kd.macc.faf.model.anamodel;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.helper.EntityHelper;

public class Dimension implements Serializable {
	private static final long serialVersionUID = 3130220339190483360L;
	
	/**
	 * The loaded record is kept next to the copied values, so callers can read properties that
	 * init does not copy.
	 */
	private DynamicObject dimensionDy;
	private Long id;
	private String number;
	private String name;
	/**
	 * Stays null when the object is built through the id constructor or the single-argument
	 * constructor.
	 */
	private DimensionNecessityEnum necessity;
	private FAFDimensionTypeEnum dimensionType;  //数据库、枚举、其他、日期
	private String srcEntityNum;  //db entity number
	private DataType dataType;  //LongType, StringType, DateType
	private Long assistantSourceId;  //dimensionType=辅助资料时，辅助资料类型id
	private Long groupId;
	private String fieldNumbers;
	private String fieldNames;
	private String nameProperty; //基础资料/单据 名称属性

	/**
	 * Loads the record by id from the pa_dimension entity, then runs init on it.
	 */
	public Dimension(Long dimId) {
		DynamicObject dimensionDy = EntityHelper.queryAssertExist(dimId, "pa_dimension", "dimension");
		this.init(dimensionDy);
	}

	public Dimension(DynamicObject dimensionDy) {
		this(dimensionDy, null);
	}

	public Dimension(DynamicObject dimensionDy, DimensionNecessityEnum necessity) {
		if (dimensionDy == null) {
			throw new KDBizException("dimension must not be null");
		}
		this.necessity = necessity;
		this.init(dimensionDy);
	}

	private void init(DynamicObject dimensionDy) {
		this.dimensionDy = dimensionDy;
		this.id = dimensionDy.getLong("id");
		this.number = dimensionDy.getString("number");
		this.name = dimensionDy.getString("name");
		this.dimensionType = FAFDimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
		// The source entity and name property are only resolved for database-backed types; for
		// other types srcEntityNum and nameProperty stay null.
		if (this.dimensionType.isDataBaseType()) {
			DynamicObject dimensionSourceDy = dimensionDy.getDynamicObject("dimensionsource");
			// When no source is set, the assistant-data detail entity bos_assistantdata_detail is
			// used instead.
			this.srcEntityNum = dimensionSourceDy != null
					? dimensionSourceDy.getString("number")
					: "bos_assistantdata_detail";
			// Only assistant-data dimensions record which assistant-data type they draw their
			// members from.
			if (FAFDimensionTypeEnum.ASSISTANTDATA == this.dimensionType) {
				this.assistantSourceId = dimensionDy.getLong("assistantsource_id");
			}
			
			// The cast requires the source entity to be base data, because the name property is
			// read from BasedataEntityType.
			BasedataEntityType entityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(this.srcEntityNum);
            this.nameProperty = entityType.getNameProperty();
		}
		// Runs after srcEntityNum is set, because DATABASE dimensions read the type of the source
		// entity's id column.
		this.dataType = this.getDimDataType(this.dimensionType,  this.srcEntityNum);
		this.groupId = dimensionDy.getLong("group_id");
	}
	/**
	 * Maps each dimension type to the type of its member keys; any type outside the listed cases
	 * throws.
	 */
	private DataType getDimDataType(FAFDimensionTypeEnum dimensionType, String entityNumber) {
		switch (dimensionType) {
			case DATABASE:
				return getFieldDataType(entityNumber, "id");
			case ASSISTANTDATA:
			case PERIOD:
				return DataType.LongType;
			case OTHER:
			case DENUMS:
				return DataType.StringType;
			case DATE:
				return DataType.DateType;
			default:
				throw new KDBizException("dimType error");
		}
	}

	/**
	 * Builds ORM row metadata for only this one field of the entity and returns that field's type.
	 */
	private DataType getFieldDataType(String entityNumber, String fieldNumber) {
		RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, fieldNumber);
		Field field = rowMeta.getField(fieldNumber);
		return field.getDataType();
	}
	
	/**
	 * Placeholder key used when no member is given: a single space for strings, 0L for longs, and
	 * null for any other type, such as dates.
	 */
	public Object getDimDefaultPKValue() {
		if (DataType.StringType == this.dataType) {
			return " ";
		} else if (DataType.LongType == this.dataType) {
			return 0L;
		}
		return null;
	}

	/**
	 * Checks by exact name whether the source entity declares the property, scanning its property
	 * list on each call; non-database dimensions always answer false.
	 */
	public boolean includeProperty(String property) {
		if (this.dimensionType.isDataBaseType()) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.srcEntityNum);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			Optional<IDataEntityProperty> any = properties.stream().filter(p -> property.equals(p.getName())).findAny();
			return any.isPresent();
		}
		return false;
	}

	/**
	 * Normalises a member key to the dimension's data type. For LongType, the text "42" becomes
	 * 42L and a Long passes through unchanged. For DateType, a Date becomes its epoch milliseconds
	 * and other values are parsed as longs, so non-numeric text raises NumberFormatException.
	 */
	public Object parseDimPKValue(Object pkValue) {
		// A null key maps to the default key instead of failing.
		if (pkValue == null) {
			return this.getDimDefaultPKValue();
		}
		if (this.dataType.equals(DataType.LongType)) {
			if (!(pkValue instanceof Long)) {
				return Long.parseLong(pkValue.toString());
			}
			return pkValue;
		} else if (this.dataType.equals(DataType.StringType)) {
			return pkValue.toString();
		} else if (this.dataType.equals(DataType.DateType)) {
			if (pkValue instanceof Date) {
				return ((Date) pkValue).getTime();
			} else if (pkValue instanceof Long) {
				return pkValue;
			} else {
				return Long.parseLong(pkValue.toString());
			}
		}
		// Reached for any data type other than Long, String or Date.
		throw new KDBizException(String.format("dataType %s is not supported", this.dataType.getName()));
	}
	
	public DynamicObject getDimensionDy() {
		return dimensionDy;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public DimensionNecessityEnum getNecessity() {
		return necessity;
	}

	public FAFDimensionTypeEnum getDimensionType() {
		return dimensionType;
	}

	public String getSrcEntityNum() {
		return srcEntityNum;
	}

	public DataType getDataType() {
		return dataType;
	}

	public Long getAssistantSourceId() {
		return assistantSourceId;
	}

	public Long getGroupId() {
		return groupId;
	}

	/**
	 * Null until setFieldNumbers is called, because init never fills it; the same holds for
	 * fieldNames.
	 */
	public String getFieldNumbers() {
		return fieldNumbers;
	}

	public void setFieldNumbers(String fieldNumbers) {
		this.fieldNumbers = fieldNumbers;
	}

	public String getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String getNameProperty() {
		return nameProperty;
	}


}
