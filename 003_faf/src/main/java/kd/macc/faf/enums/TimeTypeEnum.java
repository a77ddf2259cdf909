package kd.macc.faf.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 取数时间类型：按期间或按日期
 */
public enum TimeTypeEnum {

	/** 期间 */
	PERIOD("1"),
	/** 日期 */
	DATE("2"),
	/** 其他：模型的时间维既非期间也非日期 */
	OTHER("0");

	private final String code;

	TimeTypeEnum(final String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * 空编码为 OTHER，未定义的编码报错
	 */
	public static TimeTypeEnum getTimeTypeEnum(final String code) {
		if (StringUtils.isEmpty(code)) {
			return OTHER;
		}
		for (TimeTypeEnum timeTypeEnum : TimeTypeEnum.values()) {
			if (timeTypeEnum.getCode().equals(code)) {
				return timeTypeEnum;
			}
		}
		throw new KDBizException("[DATA-RSA] TimeTypeEnum code is undefined: " + code);
	}
}
