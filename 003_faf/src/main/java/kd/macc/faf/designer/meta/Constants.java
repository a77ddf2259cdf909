/*
 * Holds fixed string values for the form designer metadata, where modelType and FORM_MODEL_TYPE
 * carry the same text.
 */
package kd.macc.faf.designer.meta;

public class Constants {

    public static final String modelType = "BaseFormModel";
    public static final String bizAppId = "2UK0B8T0A=WJ";
    public static final String bizUnitId = "2XF5B1YXIBCY";
    public static final String FORM_MODEL_TYPE = "BaseFormModel";

}
