/*
 * Fills one target column of a data-sync result row, using one of several transfer modes chosen by
 * transferType. The mode can write a constant, a lookup by a joined key, a copied source column, a
 * condition result, a field read from a referenced entity, or, through col2RowTransfer, one row
 * per dimension value. Each value is normalized to the target DataType by convertTo, and nulls in
 * long or string columns become 0L or a single space. The index setters must be called before
 * transfer, because it reads and writes row slots by position. Reference lookups are cached per
 * instance in sourceRefFieldMap, which transfer and transferToValue share.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasync.model.Col2RowDTO;
import kd.macc.faf.enums.FAFDimensionDateTypeEnum;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;
import kd.macc.faf.util.EntityUtils;

public class DataSyncTransfer implements Serializable {

	private static final long serialVersionUID = 2442471833780479888L;

	private final String fieldName;

	private final DataType dataType;

	private int index;

	/**
	 * Mode "3" is the default, so an instance writes the constant value unless another mode is
	 * set.
	 */
	private String transferType = "3";

	/**
	 * Held already converted, because setValue passes it through convertTo.
	 */
	private Object value = null;

	private String sourceFieldName;

	/**
	 * Position in the source row that modes "1" and "6" and transferToValue read; when null, those
	 * modes read nothing.
	 */
	private Integer sourceFieldNameIndex;

	private String sourceFieldTypePropName;

	/**
	 * When set, mode "1" copies the source value only if this column of the source row equals
	 * targetFieldEntityname.
	 */
	private Integer sourceFieldTypePropNameIndex;

	private String sourceRefField;

	// 关联引用字段所在实体
	private String sourceRefFieldEntityname;

	private String sourceRefFieldTypePropName;

	private String targetFieldEntityname;

	private String flexfield;

	private List<String> sourceFields;

	private List<Integer> sourceFieldsIndex;

	/**
	 * Keys are source values joined with "_"; the values are converted to the target type when
	 * this map is set.
	 */
	private Map<String, Object> s_sourceToTarget;

	/**
	 * Cache from source value to the referenced field value, initial capacity 200 with load factor
	 * 1; in mode "6" it also records misses as null.
	 */
	private final Map<Object, Object> sourceRefFieldMap = new HashMap<>(200, 1L);

	private String condition;

	private int entryLevel;
	private int maxEntryLevel;

	private String dataSourceEntityNumber;

	private Col2RowDTO col2RowDTO;

	// 维度子类型
	private FAFDimensionDateTypeEnum dateTypeEnum;

	/**
	 * TimestampType is stored as DateType with the DATETIME subtype, and DateType gets the DATE
	 * subtype; any other type leaves dateTypeEnum null, so no date truncation applies.
	 */
	public DataSyncTransfer(String fieldName, DataType dataType) {
		this.fieldName = fieldName;
		if (DataType.DateType == dataType) {
			this.dataType = DataType.DateType;
			dateTypeEnum = FAFDimensionDateTypeEnum.DATE;
		} else if (DataType.TimestampType == dataType) {
			this.dataType = DataType.DateType;
			dateTypeEnum = FAFDimensionDateTypeEnum.DATETIME;
		} else {
			this.dataType = dataType;
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getTransferType() {
		return transferType;
	}

	public void setTransferType(String transferType) {
		this.transferType = transferType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		// Converts on entry, so for a LongType column "12" is stored as 12L and a non-numeric
		// string throws NumberFormatException.
		this.value = convertTo(value);
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public String getSourceFieldTypePropName() {
		return sourceFieldTypePropName;
	}

	public void setSourceFieldTypePropName(String sourceFieldTypePropName) {
		this.sourceFieldTypePropName = sourceFieldTypePropName;
	}

	public String getFlexfield() {
		return flexfield;
	}

	public void setFlexfield(String flexfield) {
		this.flexfield = flexfield;
	}

	public Integer getSourceFieldNameIndex() {
		return sourceFieldNameIndex;
	}

	public void setSourceFieldNameIndex(Integer sourceFieldNameIndex) {
		this.sourceFieldNameIndex = sourceFieldNameIndex;
	}

	public void setSourceFieldTypePropNameIndex(Integer sourceFieldTypePropNameIndex) {
		this.sourceFieldTypePropNameIndex = sourceFieldTypePropNameIndex;
	}

	public DataType getDataType() {
		return dataType;
	}

	public List<String> getSourceFields() {
		return sourceFields;
	}

	public void setSourceFields(List<String> sourceFields) {
		this.sourceFields = sourceFields;
	}

	public Col2RowDTO getCol2RowDTO() {
		return col2RowDTO;
	}

	public void setCol2RowDTO(Col2RowDTO col2RowDTO) {
		this.col2RowDTO = col2RowDTO;
	}

	public FAFDimensionDateTypeEnum getDateTypeEnum() {
		return dateTypeEnum;
	}

	public void setDateTypeEnum(FAFDimensionDateTypeEnum dateTypeEnum) {
		this.dateTypeEnum = dateTypeEnum;
	}

	/**
	 * Returns an empty list when unset, so the stream in mode "2" needs no null check.
	 */
	public List<Integer> getSourceFieldsIndex() {
		if (sourceFieldsIndex == null) {
			return Collections.emptyList();
		}
		return sourceFieldsIndex;
	}

	public void setSourceFieldsIndex(List<Integer> sourceFieldsIndex) {
		this.sourceFieldsIndex = sourceFieldsIndex;
	}

	public void setS_sourceToTarget(Map<String, Object> s_sourceToTarget) {
		// Converts the values in place on the caller's map, then keeps that same map.
		Set<Map.Entry<String, Object>> entries = s_sourceToTarget.entrySet();
		for (Map.Entry<String, Object> entry : entries) {
			s_sourceToTarget.put(entry.getKey(), convertTo(entry.getValue()));
		}

		this.s_sourceToTarget = s_sourceToTarget;
	}

	/**
	 * Computes one value by mode and writes it to slot getIndex() of resultRowX; an unknown mode
	 * writes the nullTo default.
	 */
	public void transfer(RowX row, RowX resultRowX) {
		Object val = null;
		switch (transferType) {
		case "3":
			val = value;
			break;
		case "2":
			// Reads the key parts from resultRowX, not the source row, so the columns it names
			// must already be filled by earlier transfers; values "A" and "B" give key "A_B".
			String s_sourceKey = getSourceFieldsIndex().stream().map(resultRowX::getString)
					.collect(Collectors.joining("_"));
			val = s_sourceToTarget.get(s_sourceKey);
			break;
		case "1":
			// Without a type-property column, the source value is copied as is.
			if (this.sourceFieldTypePropNameIndex == null && this.sourceFieldNameIndex != null) {
				val = row.get(this.sourceFieldNameIndex);
			}

			// With a type-property column, the value is copied only when that column matches
			// targetFieldEntityname; otherwise val stays null and the default is written.
			if (this.sourceFieldTypePropNameIndex != null && Objects.equals(this.targetFieldEntityname,
					(row.getString(this.sourceFieldTypePropNameIndex.intValue()))) && this.sourceFieldNameIndex != null) {
				val = row.get(this.sourceFieldNameIndex);
			}
			break;
		case "4":
			// Pairs sourceFields with sourceFieldsIndex by position, so both lists must be set and
			// have the same length.
			Map<String, Object> ctx = new HashMap<>(sourceFields.size());
			for (int i = 0; i < sourceFields.size(); i++) {
				ctx.put(sourceFields.get(i), row.get(sourceFieldsIndex.get(i)));
			}
			CalculateCondition calculateCondition = new CalculateCondition(getDataSourceEntityNumber(), condition);
			val = ConditionExecutor.exeMeasureCondition(ctx, calculateCondition);
			break;
		case "6":
			if (sourceFieldNameIndex != null) {
				Object sourceVal = row.get(sourceFieldNameIndex);
				String refField = this.getSourceRefField();
				String entityname = this.getSourceRefFieldEntityname();
				if (sourceVal != null && StringUtils.isNotEmpty(entityname)) {
					Object object;
					// Checking containsKey rather than a null result means a cached miss is not
					// queried again, so each distinct source value hits the database at most once
					// per instance.
					if (sourceRefFieldMap.containsKey(sourceVal)) {
						object = sourceRefFieldMap.get(sourceVal);
					} else {
						// toLong needs a numeric source value; anything else throws
						// NumberFormatException.
						QFilter qFilter = new QFilter("id", "=", toLong(sourceVal));
						String typePropName = getSourceRefFieldTypePropName();
						// If the referenced entity has a type property, the lookup is also
						// restricted to rows whose type is targetFieldEntityname.
						if (StringUtils.isNotBlank(typePropName)) {
							qFilter.and(typePropName, "=", targetFieldEntityname);
						}
						QFilter[] idFilter = qFilter
													.toArray();
						// Fetches only refField and at most one row.
						try (DataSet dataSet = ORM.create().queryDataSet("faf_algox_datasynctransfer", entityname,
																refField, idFilter, null, 1)) {
							if (dataSet.hasNext()) {
								object = dataSet.next().get(refField);
							} else {
								object = null;
							}
							sourceRefFieldMap.put(sourceVal, object);
						}
					}
					val = object;
				}
			}
			break;
		default:
			break;
		}
		// nullTo applies the type default and the conversion to every mode's result.
		resultRowX.set(getIndex(), nullTo(val));
	}

	// 列转行转换
	public Map<Object, RowX> col2RowTransfer(RowX row, RowX resultRowX, RowMeta sourceRowMeta,
			Map<Object, RowX> collectorMap, RowMeta resultRowMeta) {
		// Acts only in mode "7". For each dimension key in col2RowMap it reuses the row already in
		// collectorMap, or copies resultRowX with a new id. It sets the dimension column, named by
		// the second entry of the DTO's field names, to that key, then adds the listed source
		// measures into slot getIndex(). For example, measures 5 and null for key "A" add 5 to
		// that key's row.
		boolean allZeroOrNull = true;
		if ("7".equals(transferType)) {
			Map<Object, List<String>> col2RowMap = col2RowDTO.getCol2RowMap();
			String dimensionName = col2RowDTO.getFieldNames().get(1);
			int dimensionIndex = resultRowMeta.getFieldIndex(dimensionName);
			Map<Object, RowX> resultMap = new HashMap<>(col2RowMap.size());
			for (Map.Entry<Object, List<String>> entry : col2RowMap.entrySet()) {
				RowX col2RowX = collectorMap.get(entry.getKey());
				if (col2RowX == null) {
					col2RowX = resultRowX.copy();
					// Slot 0 gets a fresh global id, so each new dimension row is distinct.
					col2RowX.set(0, DB.genGlobalLongId());
				}
				col2RowX.set(dimensionIndex, entry.getKey());
				List<String> sourceMeasureFields = entry.getValue();
				for (String sourceMeasureField : sourceMeasureFields) {
					//适配 行转列 时 多余的值 为null的问题。 以 0 进行填充避免空指针异常 
					Object val = row.get(sourceRowMeta.getFieldIndex(sourceMeasureField)) == null?0
							:row.get(sourceRowMeta.getFieldIndex(sourceMeasureField));
					// A value whose text is not numeric throws NumberFormatException.
					BigDecimal bigDecimal = new BigDecimal(val.toString());
					if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
						allZeroOrNull = false;
					}
					// Adds onto the existing amount, so repeated calls for the same key sum over
					// source rows.
					BigDecimal original = col2RowX.getBigDecimal(getIndex()) == null ? BigDecimal.ZERO : col2RowX.getBigDecimal(getIndex());
					col2RowX.set(getIndex(), original.add(bigDecimal));
					resultMap.put(entry.getKey(), col2RowX);
				}
			}
			// If every measure was zero or null, no new rows are added, so empty dimension rows
			// are dropped.
			if (!allZeroOrNull) {
				collectorMap.putAll(resultMap);
			}
		}
		return collectorMap;
	}

	/**
	 * Returns the referenced field value for the row without writing any column. Unlike mode "6",
	 * it applies no type filter and does no conversion, and it queries again for a cached null.
	 */
	public Object transferToValue(RowX row) {
		if (sourceFieldNameIndex != null) {
			Object sourceVal = row.get(sourceFieldNameIndex);
			String refField = this.getSourceRefField();
			String entityname = this.getSourceRefFieldEntityname();
			Object object = sourceRefFieldMap.get(sourceVal);
			if (sourceVal != null && object ==null && StringUtils.isNotEmpty(entityname)) {
				QFilter[] idFilter = new QFilter("id", "=", toLong(sourceVal)).toArray();
				try (DataSet dataSet = ORM.create().queryDataSet("faf_algox_datasynctransfer", entityname,
															refField, idFilter, null, 1)) {
					if (dataSet.hasNext()) {
						object = dataSet.next().get(refField);
					}
					sourceRefFieldMap.put(sourceVal, object);
				}
			}
			return object;
		}
		return null;
	}


	/**
	 * A Long passes through; anything else is parsed from its text, so Integer 7 gives 7L and
	 * "abc" throws.
	 */
	private Long toLong(Object sourceVal) {
		if (sourceVal instanceof Long) {
			return (Long) sourceVal;
		}
		return Long.valueOf(String.valueOf(sourceVal));
	}

	/**
	 * Only LongType and StringType get substitutes for null; other types stay null.
	 */
	private Object nullTo(Object value) {
		if (value == null) {
			if (DataType.LongType.equals(dataType)) {
				return 0L;
			} else if (DataType.StringType.equals(dataType)) {
				return " ";
			}
		}
		return convertTo(value);
	}

	/**
	 * Any DataType not handled below yields null, so such a column is always written as null.
	 */
	public Object convertTo(Object val) {
		if (val == null) {
			return null;
		}
		if (DataType.LongType.equals(dataType)) {
			if (val instanceof Long) {
				return val;
			}
			// An empty string counts as zero.
			if ("".equals(val)) {
				return 0L;
			}
			return Long.valueOf(String.valueOf(val));
		} else if (DataType.BigDecimalType.equals(dataType)) {
			if (val instanceof BigDecimal) {
				return val;
			}
			return new BigDecimal(String.valueOf(val));
		} else if (DataType.StringType.equals(dataType)) {
			if (val instanceof String) {
				return val;
			}
			return String.valueOf(val);
		} else if (DataType.DateType.equals(dataType) || DataType.TimestampType.equals(dataType)) {
			// With the DATE subtype the time is cut to midnight in the system time zone, so 15:30
			// becomes 00:00 of the same local day.
			if (FAFDimensionDateTypeEnum.DATE == dateTypeEnum && val instanceof Date) {
				// 按系统默认时区截断为天级别的时间
				Date date = (Date) val;
				LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
				return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
			}
			// Logs and passes through every date value that is not truncated.
			LogFactory.getLog(DataSyncTransfer.class).info("[faf] sync data convert datetype（Date）:{} val: {}", this, val);
			return val;
		}
		return null;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getDataSourceEntityNumber() {
		return dataSourceEntityNumber;
	}

	public void setDataSourceEntityNumber(String dataSourceEntityNumber) {
		this.dataSourceEntityNumber = dataSourceEntityNumber;
	}

	public String getSourceRefField() {
		return sourceRefField;
	}

	public void setSourceRefField(String sourceRefField) {
		this.sourceRefField = sourceRefField;
	}

	public String getSourceRefFieldEntityname() {
		return sourceRefFieldEntityname;
	}

	public void setSourceRefFieldEntityname(String sourceRefFieldEntityname) {
		this.sourceRefFieldEntityname = sourceRefFieldEntityname;
	}

	/**
	 * Resolved lazily and cached; a null result is resolved again on the next call.
	 */
	public String getSourceRefFieldTypePropName() {
		if (sourceRefFieldTypePropName == null) {
			sourceRefFieldTypePropName = EntityUtils.getTypePropName(getSourceRefFieldEntityname(),
					getSourceRefField());
		}
		return sourceRefFieldTypePropName;
	}

	public String getTargetFieldEntityname() {
		return targetFieldEntityname;
	}

	public void setTargetFieldEntityname(String targetFieldEntityname) {
		this.targetFieldEntityname = targetFieldEntityname;
	}

	public int getEntryLevel() {
		return entryLevel;
	}

	public void setEntryLevel(int entryLevel) {
		this.entryLevel = entryLevel;
	}

	public int getMaxEntryLevel() {
		return maxEntryLevel;
	}

	public void setMaxEntryLevel(int maxEntryLevel) {
		this.maxEntryLevel = maxEntryLevel;
	}

	/**
	 * Equality uses fieldName alone, so a set or map holds one transfer per target field.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DataSyncTransfer that = (DataSyncTransfer) o;
		return Objects.equals(fieldName, that.fieldName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldName);
	}

	@Override
	public String toString() {
		return "DataSyncTransfer{" + "fieldName='" + fieldName + '\'' + ", dataType="
				+ dataType + ", transferType='" + transferType + '\'' + ", value=" + value + ", sourceFieldName='"
				+ sourceFieldName + '\'' + ", sourceFieldTypePropName='" + sourceFieldTypePropName + '\''
				+ ", sourceFieldNameIndex=" + sourceFieldNameIndex + ", sourceFieldTypePropNameIndex="
				+ sourceFieldTypePropNameIndex + '}';
	}
}
