/*
 * Wraps one index row of an analysis model and exposes it as a numeric column. The key and display
 * name come from the index object held on the row itself, with no cache reload. The column name is
 * "f" plus that key.
 */
package kd.macc.faf.designer.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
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
public class IndexModelIndexProp extends BusinessDynamic implements ColumnProp {
	private static final long serialVersionUID = 516985543420078472L;

	private IndexModelIndexProp(DynamicObject dynamic) {
		super(dynamic);
	}

	/**
	 * @param dynamicObject 分析模型-指标明细动态对象
	 * @return 指标字段
	 */
	public static ColumnProp create(DynamicObject dynamicObject) {
		return new IndexModelIndexProp(dynamicObject);
	}

	/**
	 * @return 指标动态对象
	 */
	public DynamicObject getIndexDynamic() {
		return getDynamic().getDynamicObject("index");
	}

	@Override
	public String getKey() {
		return getIndexDynamic().getString("number");
	}

	@Override
	public String getFieldName() {
		return String.format("f%s", getKey());
	}

	@Override
	public LocaleString getDisplayName() {
		return MetaUtil.toLocaleString(getIndexDynamic().getLocaleString("name"));
	}

	@Override
	public Field<?> createField() {
		// A new field is built on every call. The decimal allows null and has precision 38 and
		// scale 10, which leaves up to 28 integer digits. Its default value is zero.
		DecimalField field = new DecimalField();
		field.setKey(getKey());
		field.setFieldName(getFieldName());
		field.setName(getDisplayName());
		field.setEnableNull(true);
		field.setPrecision(38);
		field.setScale(10);
		field.setDefValue(BigDecimal.ZERO);
		return field;
	}
}
