/*
 * Data source types of a calculation scheme, each pairing a numeric string code with a form id.
 * Lookup by code throws on unknown values. Three mappings translate a source type into
 * import-source or OLAP-source types and return null where no counterpart exists.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 计算方案数据源类型
 */
public enum DataSourceTypeEnum {

    BIZVOUCHER("1", "ai_bizvoucher"), VOUCHER("2", "gl_voucher"), TEMPPORARY("3", "pa_dsanalysisdata"), GLBALANCE("4",
            "gl_balance"), BCM("5", "bcm"),

    EPM("6", "epm"),
    //期末结存指标表
    INV_PERIODBALANCE("7","im_inv_periodbalance");

    private final String code;
    private final String formId;

    private DataSourceTypeEnum(String code, String formId) {
        this.code = code;
        this.formId = formId;
    }

    /**
     * Exact match on code; a null or unmatched code throws KDBizException.
     */
    public static DataSourceTypeEnum getEnum(String code) {
        for (DataSourceTypeEnum value : DataSourceTypeEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException("DataSourceTypeEnum: "+ code + " not exist");
    }
    
    /**
     * 数据源类型 枚举 转 数值引入导入类型 枚举
     *
     * @param dataSourceTypeEnum
     * @return kd.macc.faf.enums.ImportSystemSourceTypeEnum
     */
    public static ImportSystemSourceTypeEnum transDataSourceEnumToImportEnum(DataSourceTypeEnum dataSourceTypeEnum) {
        // Only BCM and EPM have an import counterpart here, and every other type, and null, gives
        // null. Unlike getImportSystemSourceTypeEnum, BIZVOUCHER is not mapped.
        if(dataSourceTypeEnum != null) {
            switch (dataSourceTypeEnum) {
                case BCM:
                    return ImportSystemSourceTypeEnum.BCM;
                case EPM:
                    return ImportSystemSourceTypeEnum.EPM;
                default:
                    break;
            }
        }
        return null;
    }
    
    /**
     * 数据源类型 枚举 转 olap数据源类型 枚举
     *
     * @param dataSourceTypeEnum
     * @return kd.macc.faf.enums.OlapFromServiceEnum
     */
    public static OlapFromServiceEnum transImportEnumToOlapEnum(DataSourceTypeEnum dataSourceTypeEnum) {
        // Takes a data source type: BCM and EPM map to the OLAP service of the same name, while
        // other types and null give null.
        if(dataSourceTypeEnum != null) {
            switch (dataSourceTypeEnum) {
                case BCM:
                    return OlapFromServiceEnum.BCM;
                case EPM:
                    return OlapFromServiceEnum.EPM;
                default:
                    break;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public ImportSystemSourceTypeEnum getImportSystemSourceTypeEnum() {
        // Instance form of the import mapping, which also maps BIZVOUCHER to ASSTACT; other types
        // give null.
        switch (this) {
            case BCM:
                return ImportSystemSourceTypeEnum.BCM;
            case EPM:
                return ImportSystemSourceTypeEnum.EPM;
            case BIZVOUCHER:
                return ImportSystemSourceTypeEnum.ASSTACT;
            default:
                return null;
        }
    }

    public String getFormId() {
        return this.formId;
    }
}
