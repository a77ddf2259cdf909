package kd.macc.faf.bservice.check;

import kd.macc.faf.enums.FAFCodeEnum;

/**
 * 数据校验规则执行方式（faf_datacheckrule.runMode）
 */
public enum DataCheckRunModeEnum implements FAFCodeEnum {
	// 手动执行
	BYHAND("1"),
	// 取数完成后自动执行
	AUTO_END_SYNC_DATA("2"),
	// 补充数据后自动执行
	AUTO_BY_REPLENISH_DATA("3");

	private final String code;

	DataCheckRunModeEnum(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}
}
