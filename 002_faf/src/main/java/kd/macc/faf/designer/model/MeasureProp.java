/*
 * Wraps one measure row linked to a data model's index table and exposes it as a decimal column.
 * The pa_measure record is loaded from the cache by primary key for every key, name and type
 * lookup. A measure whose measuretype is "2" counts as calculated. Its field is then optional and
 * not importable, and getIndex gives it 101 instead of 100.
 */
package kd.macc.faf.designer.model;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaUtil;

/**
 * 指标字段
 * 
 * <p>
 * 该类中包含指标配置的 {@link Field}
 * </p>
 * 
 * @see ColumnProp
 */
public class MeasureProp extends BusinessDynamic implements ColumnProp {
	private static final long serialVersionUID = 516985543420078472L;

	private MeasureProp(DynamicObject dynamic) {
		super(dynamic);
	}

	/**
	 * @param dynamicObject 数据模型关联指标表-明细实体动态对象
	 * @return 指标字段
	 */
	public static ColumnProp create(DynamicObject dynamicObject) {
		return new MeasureProp(dynamicObject);
	}

	/**
	 * @return measure 指标
	 */
	public DynamicObject getMeasure() {
		// Only the primary key of the row's measure reference is used. The record is then loaded
		// again from the cache on each call.
		Object pkValue = getDynamic().getDynamicObject("measure").getPkValue();
		return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_measure");
	}

	@Override
	public String getKey() {
		return getMeasure().getString("number");
	}

	@Override
	public String getFieldName() {
		return String.format("f%s", getKey());
	}

	@Override
	public LocaleString getDisplayName() {
		return MetaUtil.toLocaleString(getMeasure().getLocaleString("name"));
	}

	@Override
	public Field<?> createField() {
		DecimalField field = new DecimalField();
		field.setKey(getKey());
		field.setFieldName(getFieldName());
		field.setName(getDisplayName());
		field.setEnableNull(true);
		field.setPrecision(38);
		field.setScale(10);

		// 计算字段
		if (isCalc()) {
			// Calculated measures are made optional and excluded from import, while plain measures
			// keep the field's default settings.
			field.setMustInput(false);
			Features features = field.getFeatures();
			features.setImportable(false);
		}

		// The zero default is set after the calculated branch, so both kinds of measure default to
		// zero.
		field.setDefValue(BigDecimal.ZERO);
		return field;

	}

	/**
	 * 是否是计算字段
	 * 
	 * @return true：计算字段；false：普通字段
	 */
	public boolean isCalc() {
		return Objects.equals("2", getMeasure().getString("measuretype"));
	}

	@Override
	public int getIndex() {
		// Plain measures return 100 and calculated ones 101. Any ordering by this value therefore
		// ranks calculated measures after plain ones.
		if (isCalc()) {
			return 101;
		}
		return 100;
	}
}
