/*
 * Describes where imported dimension and measure data come from and, for each source, which
 * mapping entity to query and which fields to select. The select strings alias source-specific
 * columns to shared names such as immodel and imdimension, so code reading results can treat BCM
 * and EPM alike. NEW has no mapping table or field list, and measure mapping exists only for BCM
 * and EPM. Unsupported sources throw KDBizException.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

public enum ImportSystemSourceTypeEnum {

    NEW("0"),//新数据源
    ASSTACT("1"),//核算数据源
    BCM("2"),//BCM集团业务系统
    EPM("3"),//EPM集团业务系统
    GL("4");//总账数据源

    private final String code;

    private ImportSystemSourceTypeEnum(String code) {
        this.code = code;
    }

    //获取枚举对象的方法，参数为一个编码。
    public static ImportSystemSourceTypeEnum getEnumByCode(String code) {
        // Null or unknown codes match nothing and throw KDBizException.
        for (ImportSystemSourceTypeEnum enums : ImportSystemSourceTypeEnum.values()) {
            if(enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit ImportDimensionSystemSourceTypeEnum by " + code);
    }


    public String getCode() {
        return code;
    }

    public String getDimmappingTable() {
        switch (this) {
            case BCM:
                return "faf_cmdimmapping";
            case EPM:
                return "faf_epmdimmapping";
            // ASSTACT and GL share one dimension table but have different field lists.
            case ASSTACT:
            case GL:
                return "pa_dimension";
            default:
                throw new KDBizException("not support ImportSystemSourceTypeEnum type");
        }
    }

    public String getSelectFields() {
        switch (this) {
            case BCM:
                return "dimension,cmmodel immodel,cmdimension imdimension,cmdimnumber imdimnumber,cmdimname imdimname,membermodel";
            case EPM:
                return "dimension,epmmodel immodel,epmdimension imdimension,epmdimnumber imdimnumber,epmdimname imdimname,membermodel";
            // Both alias id as dimension but read the flex field and name through different
            // reference paths: asstacttype for ASSTACT and bd_asstacttype for GL.
            case ASSTACT:
                return "id dimension,asstacttype.flexfiled,asstacttype.name";
            case GL:
                return "id dimension,bd_asstacttype.flexfield,bd_asstacttype.name";
            default:
                throw new KDBizException("not support ImportSystemSourceTypeEnum type");
        }
    }

    public String getMeasureMappingTable() {
        switch (this) {
            case BCM:
                return "faf_cmmeasuremapping";
            case EPM:
                return "faf_epmmeasuremapping";
            default:
                throw new KDBizException("not support ImportSystemSourceTypeEnum type");
        }
    }

    public String getMeasureMappingSelectFields() {
        switch (this) {
            case BCM:
                // Entry-level columns get an entry prefix in their alias, which keeps them
                // distinct from the header's measure and immodel in a flattened row.
                return "measure,cmmodel immodel,entryentity.cmdimension entryimdimension,entryentity.cmdimnumber entryimdimnumber,entryentity.cmdimname entryimdimname,entryentity.membermodel entrymembermodel,entryentity.memberid entrymemberid,entryentity.membernumber entrymembernumber,entryentity.membername entrymembername";
            case EPM:
                return "measure,epmmodel immodel,entryentity.epmdimension entryimdimension,entryentity.epmdimnumber entryimdimnumber,entryentity.epmdimname entryimdimname,entryentity.membermodel entrymembermodel,entryentity.memberid entrymemberid,entryentity.membernumber entrymembernumber,entryentity.membername entrymembername";
            default:
                throw new KDBizException("not support ImportSystemSourceTypeEnum type");
        }
    }

    /**
     * Only BCM and EPM have an OLAP counterpart, and other sources return null. A null argument
     * makes the switch throw NullPointerException.
     */
    public static OlapFromServiceEnum transImportEnumToOlapEnum(ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        switch (importSystemSourceTypeEnum) {
            case BCM:
                return OlapFromServiceEnum.BCM;
            case EPM:
                return OlapFromServiceEnum.EPM;
        }
        return null;
    }
}
