/*
 * Names model marks, each tied to the short code saved in the marks field.
 */
package kd.macc.faf.system;

public enum ModelMarkEnum {
    DIMHASHV1("A");

    private String code;

    ModelMarkEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
