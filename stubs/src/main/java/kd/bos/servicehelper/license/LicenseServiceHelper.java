// Stand-in for the Kingdee Cosmic platform's LicenseServiceHelper: the licence service cannot be had here, so every
// check refuses; no key, setting or date lets one pass.
package kd.bos.servicehelper.license;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** Whether the user holds a licence for that business object of that application: never here. */
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, long userId) {
        return new LicenseCheckResult(false, String.format("用户（%d）没有应用“%s”中业务对象“%s”的许可，请联系管理员。",
                userId, appId, bizObjId));
    }

    /** Whether the user is in that licence group: never here. */
    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new LicenseCheckResult(false, String.format("用户（%d）未分配许可分组（%d）。", userId, groupId));
    }

    /** Whether the tenant holds a licence for that module: never here. */
    public static LicenseCheckResult checkLicenseModules(String module) {
        return new LicenseCheckResult(false, String.format("租户没有模块“%s”的许可。", module));
    }

    /** The show parameter of the notice form listing why the licence check refused (as JSON). */
    public static JSONObject buildNoticeFormShowParameter(String title, List<String> reasons) {
        JSONObject parameter = new JSONObject(true);
        parameter.put("formId", "bos_licensenotice");
        parameter.put("title", title);
        parameter.put("reasons", reasons);
        return parameter;
    }
}
