/*
 * Entity numbers of the check rule and check report.
 */
package kd.macc.faf.bservice.check;

public class DataCheckConstants {
	
	/**数据校验规则*/
	public static final String ENTITY_RULE = "faf_datacheckrule";
	/**数据校验报告*/
	public static final String ENTITY_REPORT = "faf_datacheckreport";

}
