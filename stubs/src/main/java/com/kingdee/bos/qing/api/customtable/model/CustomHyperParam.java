// Stand-in for Qing's CustomHyperParam: one parameter of a Qing custom-table hyperlink (name, alias, type, value).
package com.kingdee.bos.qing.api.customtable.model;

public class CustomHyperParam {

    /** The type of a parameter's value. */
    public enum ParamType {
        String_Type,
        Number_Type,
        Date_Type
    }

    private final String name;
    private final String alias;
    private final boolean required;
    private ParamType paramType = ParamType.String_Type;
    private Object value;

    public CustomHyperParam(String name, String alias, boolean required) {
        this.name = name;
        this.alias = alias;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isRequired() {
        return required;
    }

    public ParamType getParamType() {
        return paramType;
    }

    public void setParamType(ParamType paramType) {
        this.paramType = paramType;
    }

    /** The value Qing passes for the parameter when the link is followed. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
