/*
 * Names the period spans of year, quarter and month, each with a string value and a localized
 * name.
 */
package kd.macc.faf.enums;

public enum VariationTypeEnum {

    THIS_YEAR("1",new MultiLangEnumBridge(
            "当年", "VariationTypeEnum_0", "macc-faf-common"), "VariationTypeEnum_0"),
    THIS_QUARTER("2", new MultiLangEnumBridge(
            "当季", "VariationTypeEnum_1", "macc-faf-common"), "VariationTypeEnum_1"),
    THIS_MONTH("3", new MultiLangEnumBridge(
            "当期", "VariationTypeEnum_2", "macc-faf-common"), "VariationTypeEnum_2");


    private String value;

    private MultiLangEnumBridge  name;

    private String resKey;

    VariationTypeEnum(String value,MultiLangEnumBridge name,String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * Unlike the code lookups that throw, a null or unknown value returns null here, so callers
     * must check the result. "2" gives THIS_QUARTER.
     */
    public static VariationTypeEnum getVariationTypeValue(String value){
        for (VariationTypeEnum en : VariationTypeEnum.values()) {
            if(en.getValue().equals(value)){
                return en;
            }
        }
        return null;
    }


    public String getValue() {
        return value;
    }


    /**
     * Resolved through the bridge on each call rather than stored as text.
     */
    public String getName() {
        return name.loadKDString();
    }

}
