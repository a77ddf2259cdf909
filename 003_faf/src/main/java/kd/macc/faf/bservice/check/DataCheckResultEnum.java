/*
 * Lists the result states of a data check, each with a stored code, localised display text and a
 * hex display colour. getEnum maps a stored code back to its constant.
 */
package kd.macc.faf.bservice.check;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.macc.faf.enums.FAFCodeEnum;

public enum DataCheckResultEnum implements FAFCodeEnum {
	INIT("0",new MultiLangEnumBridge("初始","DataCheckResultEnum_0","macc-faf-common"),"#000000"),
	PASS("1",new MultiLangEnumBridge("通过","DataCheckResultEnum_1","macc-faf-common"),"#1DB363"),
	TIP("2",new MultiLangEnumBridge("提示","DataCheckResultEnum_2","macc-faf-common"),"#FF8F0F"),
	ERRO("3",new MultiLangEnumBridge("错误","DataCheckResultEnum_3","macc-faf-common"),"#F0262D"),
	FAIL("4",new MultiLangEnumBridge("执行失败","DataCheckResultEnum_4","macc-faf-common"),"#000000");


	public static final String fieldName = "runMode";

	private final String code;
	private final MultiLangEnumBridge text;
	private final String foreColor;

	DataCheckResultEnum(String code, MultiLangEnumBridge text, String foreColor) {
		this.code = code;
		this.text = text;
		this.foreColor = foreColor;
	}

	/**
	 * Linear scan over the five codes "0" to "4"; an unknown or null code returns null rather than
	 * throwing.
	 */
	public static DataCheckResultEnum getEnum(String code) {
		for (DataCheckResultEnum value : DataCheckResultEnum.values()) {
			if (value.getCode().equals(code)) {
				return value;
			}
		}
		return null;
	}

	@Override
	public String getCode() {
		return code;
	}

	/**
	 * Resolves the multilingual text on every call, so the result follows the current language.
	 */
	public String getText() {
		return this.text.loadKDString();
	}

	public String getForeColor() {
		return foreColor;
	}
}
