/*
 * Analysis period choices (current or previous month, quarter and year, plus OTHER), each with a
 * numeric string code.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum AnalysisPeriodEnum {
	
	CUR_MONTH("1"), LAST_MONTH("2"), CUR_QUARTER("3"), LAST_QUARTER("4"), CUR_YEAR("5"), LAST_YEAR("6"), OTHER("0");
	
	private final String code;
	
	AnalysisPeriodEnum(final String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
	/**
	 * Null or empty gives OTHER; codes compare ignoring case, and any other unmatched code throws
	 * KDBizException.
	 */
	public static AnalysisPeriodEnum getAnalysisPeriodEnum(final String code) {
		if(StringUtils.isEmpty(code)) {
			return OTHER;
		}
		for (AnalysisPeriodEnum analysisPeriodEnum : AnalysisPeriodEnum.values()) {
			if (analysisPeriodEnum.getCode().equalsIgnoreCase(code)) {
				return analysisPeriodEnum;
			}
		}
		throw new KDBizException("[DATA-RSA] AnalysisPeriodEnum code is undefined");
	}

}
