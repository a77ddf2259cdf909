/*
 * Return codes of the root-cause analysis interface, each constant carrying a string code from "0"
 * to "3".
 */
package kd.macc.faf.enums;

/**
 * 根因分析接口返回码
 * 
 */
public enum AdtributorResultCode {
	
	SUCCESS("0"),
	EMPTY_ACTUAL_DATA("1"),
	EMPTY_CONTRAST_DATA("2"),
	NO_CHANGE("3")
	;
	
	private final String code;
	
	private AdtributorResultCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
