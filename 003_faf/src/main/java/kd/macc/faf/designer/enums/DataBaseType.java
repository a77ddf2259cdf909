/*
 * Maps a stored database-type code to an enum constant and, for each constant, finds the business
 * application, business unit and DB route behind it. getEnum reads the code from a DynamicObject's
 * databasetype field or from any other value's string form. getBizUnitId and getDBRoute both build
 * on getBizAppId, which goes through getAppid to the app metadata cache, so a missing app raises
 * the same exception through all three.
 */
package kd.macc.faf.designer.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.faf.enums.FAFCodeEnum;
import kd.macc.faf.enums.MultiLangEnumBridge;

/**
 * 数据源类型枚举
 */
public enum DataBaseType implements FAFCodeEnum {

    DEFAULT("faf", new MultiLangEnumBridge("默认数据库", "DataBaseType_0", "macc-faf-common")),
    FAF_CK("faf_ap", new MultiLangEnumBridge("ClickHouse库", "DataBaseType_1", "macc-faf-common")),
    DEFAULT_INDEX("faf", new MultiLangEnumBridge("默认数据库", "DataBaseType_0", "macc-faf-common")),
    DEFAULT_GETV("faf", new MultiLangEnumBridge("默认数据库", "DataBaseType_0", "macc-faf-common")),
    ;

    /**
     * Property key that getEnum requires on a DynamicObject; if the entity type lacks it, getEnum
     * throws instead of defaulting.
     */
    public final static String fieldname = "databasetype";
    private final String code;
    private final MultiLangEnumBridge text;

    DataBaseType(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Returns DEFAULT for a blank code, and otherwise the first constant in declaration order
     * whose code matches. DEFAULT, DEFAULT_INDEX and DEFAULT_GETV all use "faf", so "faf" always
     * yields DEFAULT. Any unmatched code throws, including the string "null" that String.valueOf
     * gives for a null argument.
     */
    public static DataBaseType getEnum(Object data) {
        String code;
        if (data instanceof DynamicObject) {
            IDataEntityProperty property = ((DynamicObject) data).getDataEntityType()
                    .getProperties().get(fieldname);
            // The entity type must declare databasetype; if it does not, the lookup stops here
            // with an exception.
            if (property == null) {
                throw new KDBizException("model dynamicobject is too simple.");
            }
            code = ((DynamicObject) data).getString(fieldname);
        } else {
            code = String.valueOf(data);
        }
        if (StringUtils.isBlank(code)) {
            return DEFAULT;
        }
        for (DataBaseType value : DataBaseType.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException("database type not support.");
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getText() {
        return text.loadKDString();
    }

    private String getAppid() {
        // Only the FAF_CK branch reads the app parameter ckapid of the faf app at the root
        // organization. A blank value, and every other constant, fall back to the constant's own
        // code as the app number.
        if (FAF_CK.eq(this)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
            AppParam appParam = new AppParam(appInfo.getId(), OrgUnitServiceHelper.getRootOrgId());
            Object ckapid = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ckapid");
            if (StringUtils.isNotBlank(ckapid)) {
                return String.valueOf(ckapid);
            }
        }
        return this.getCode();
    }

    public String getBizAppId() {
        AppInfo appInfo = AppMetadataCache.getAppInfo(this.getAppid());
        if (appInfo == null) {
            throw new KDBizException(String.format("not find app, database type is %s.", this.getCode()));
        }
        return appInfo.getId();
    }

    public String getBizUnitId() {
        if (FAF_CK.eq(this)) {
            // Looks in the unit relation form for the business unit linked to this app; if no row
            // is found, control falls through to the exception at the end.
            QFilter qFilter = new QFilter("bizapp", "=", this.getBizAppId());
            DynamicObject queriedOne = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit", qFilter.toArray());
            if (queriedOne != null) {
                return queriedOne.getString("bizunit");
            }
        } else if (DEFAULT.eq(this)) {
            // The remaining constants return fixed unit IDs without any lookup.
            return "2XF5B1YXIBCY";
        } else if (DEFAULT_INDEX.eq(this)) {
            return "4N9L07712BX6";
        } else if (DEFAULT_GETV.eq(this)) {
            return "4W2/I0I91=7G";
        }
        throw new KDBizException(String.format("please in app %s create a catalog", this.getCode()));
    }

    public String getDBRoute() {
        // Loads the bizapp record by the app ID resolved above and returns its dbroute value.
        DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(this.getBizAppId(), "bos_devportal_bizapp");
        return bizapp.getString("dbroute");
    }
}
