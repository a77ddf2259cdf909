/*
 * Comparison period types for root-cause analysis, each holding a string code, with a lookup from
 * code back to constant.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 根因分析对比期间类型 枚举
 * 
 */
public enum AdtributorTypeEnum {
	
	YEAR("1"), MONTH("2"), BUDGET("3");
	
	private final String code;
	
	private AdtributorTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Exact, case-sensitive match; a null or unknown code raises KDBizException.
	 */
	public static AdtributorTypeEnum getEnumByCode(final String code) {
		for (AdtributorTypeEnum enums : AdtributorTypeEnum.values()) {
			if (enums.getCode().equals(code)) {
				return enums;
			}
		}
		throw new KDBizException("AdtributorTypeEnum code " + code + " not exist");
	}

}
