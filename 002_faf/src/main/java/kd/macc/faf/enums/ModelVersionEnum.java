package kd.macc.faf.enums;

/**
 * 分析模型版本（pa_analysismodel.version）：升级后的模型为新版本 "1"
 */
public enum ModelVersionEnum {

    new_version("1");

    private final String code;

    ModelVersionEnum(String code) {
        this.code = code;
    }

    public String getCodeStr() {
        return code;
    }
}
