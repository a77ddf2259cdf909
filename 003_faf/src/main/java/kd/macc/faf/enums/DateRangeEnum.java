package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 按日期取数时的日期范围
 */
public enum DateRangeEnum {

	/** 最近N天（N为0时当天） */
	OTHER_DAYS("1"),
	/** N天以前 */
	FEW_DAYS_AGO("2"),
	/** 某段时间（开始日期至结束日期） */
	SOME_DAYS("3"),
	/** 等于某天 */
	EQUAL_DAY("4"),
	/** 大于某天 */
	LARGE_DAY("5"),
	/** 小于某天 */
	LESS_DAY("6");

	private final String code;

	DateRangeEnum(final String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static DateRangeEnum getDateRangeEnum(final String code) {
		for (DateRangeEnum dateRangeEnum : DateRangeEnum.values()) {
			if (dateRangeEnum.getCode().equals(code)) {
				return dateRangeEnum;
			}
		}
		throw new KDBizException("[DATA-RSA] DateRangeEnum code is undefined: " + code);
	}
}
