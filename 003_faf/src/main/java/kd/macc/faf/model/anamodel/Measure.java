/*
 * Holds the number, name, type and decimal precision of a pa_measure record. For a calculation
 * measure, init also loads the measure it is based on and builds it as a nested Measure. It then
 * takes that measure's precision and parses the period aggregation attribute from the
 * dimensionattrnb field through BdPeriod.
 */
package kd.macc.faf.model.anamodel;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.model.BdPeriod;

public class Measure implements Serializable {
	private static final long serialVersionUID = 6382243810280088644L;

	private String number;
	private String name;
	private MeasureTypeEnum measureType;
	private Integer precision; //小数位数，计算度量此值=原始度量的小数位数
	/**
	 * 计算度量使用
	 * 期间汇总属性
	 */
	private String periodAggAttr;
	/**
	 * 计算度量使用
	 */
	private Measure ordMeasure;

	public Measure(DynamicObject measureDy) {
		Assert.notNull(measureDy, "measure must not be null");
		this.init(measureDy);
	}

	private void init(DynamicObject measureDy) {
		this.number = measureDy.getString("number");
		this.name = measureDy.getString("name");
		this.measureType = MeasureTypeEnum.getEnum(measureDy.getString("measuretype"));
		Assert.notNull(this.measureType, "measure type must not be null");
		this.precision = measureDy.getInt("precision");
		// Precision is overwritten here, so a calculation measure always shows the same number of
		// decimals as the measure it references.
		if (this.isCalcMeasure()) {
			// Each calculation measure triggers a cached lookup and a recursive Measure build of
			// the measure it references.
			DynamicObject ordMeasureDy = BusinessDataServiceHelper.loadSingleFromCache(measureDy.get("measure_id"), "pa_measure");
			this.ordMeasure = new Measure(ordMeasureDy);
			String dimAttrNumber = measureDy.getString("dimensionattrnb");
			this.periodAggAttr = BdPeriod.parsePeriodAggAttr(dimAttrNumber);
			this.precision = this.ordMeasure.getPrecision();
		}
	}

	public boolean isOrdMeasure() {
		return MeasureTypeEnum.ORDINARY == this.measureType;
	}

	public boolean isCalcMeasure() {
		return MeasureTypeEnum.CALCULATION == this.measureType;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public MeasureTypeEnum getMeasureType() {
		return measureType;
	}

	/**
	 * Falls back to two decimals when no precision is set.
	 */
	public Integer getPrecision() {
		if (this.precision == null) {
			return 2;
		}
		return precision;
	}

	public String getPeriodAggAttr() {
		return periodAggAttr;
	}

	public Measure getOrdMeasure() {
		return ordMeasure;
	}
	
}
