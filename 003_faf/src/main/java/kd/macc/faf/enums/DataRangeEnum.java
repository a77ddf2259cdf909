/*
 * Data range types of the dataset query interface: all "1" or source "2", looked up by code.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 数据集查询接口-数据范围类型
 * 
 */
public enum DataRangeEnum {

	ALL("1"), SOURCE("2");
	
	private final String code;
	
	private DataRangeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
	/**
	 * Exact match; a null or unknown code throws KDBizException.
	 */
	public static DataRangeEnum getEnumByCode(final String code) {
		for (DataRangeEnum enums : DataRangeEnum.values()) {
			if (enums.getCode().equals(code)) {
				return enums;
			}
		}
		throw new KDBizException("not exit DataRangeEnum by "+code);
	}

}
