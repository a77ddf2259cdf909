/*
 * Return types of the dataset query interface: summary "1" or detail "2", looked up by code.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 数据集查询接口-数据返回类型
 * 
 */
public enum DataQueryTypeEnum {
	SUMMARY("1"), DETAIL("2");
	
	private final String code;
	
	private DataQueryTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
	/**
	 * A null or unknown code throws KDBizException.
	 */
	public static DataQueryTypeEnum getEnumByCode(final String code) {
		for (DataQueryTypeEnum enums : DataQueryTypeEnum.values()) {
			if (enums.getCode().equals(code)) {
				return enums;
			}
		}
		throw new KDBizException("not exit DataQueryTypeEnum by "+code);
	}

}
