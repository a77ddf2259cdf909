/*
 * Checks licenses for forms. preOpenForm passes the form's app id and form id to Check and cancels
 * opening when the result has no license, using the result's message. For one specific app id,
 * Check tries a fixed list of other app ids, and CheckByModule first checks group membership and
 * then a module list. In both, the first licensed result wins, and if none is licensed they build
 * a failure result with a notice form parameter. For every other app id, both use the standard
 * app-and-object check for the current user.
 */
package kd.macc.faf.util;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class LicenseUtil {

	public static void preOpenForm(PreOpenFormEventArgs e) {
		String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
		String formId = e.getFormShowParameter().getFormId();
		LicenseCheckResult checkResult = Check(bizAppId, formId);
		boolean hasLicense = checkResult.getHasLicense();
		// The cancel message is copied even when the form is allowed to open; only the cancel flag
		// decides whether it opens.
		e.setCancel(!hasLicense);
		e.setCancelMessage(checkResult.getMsg());
	}

	public static LicenseCheckResult Check(String appId, String bizObjectId) {
		// Only this app id is special-cased; any other app id goes straight to the standard check.
		if ("2UK0B8T0A=WJ".equals(appId)) {
			String[] apps = new String[] { "RPHRHCNZ0Z2" };
			for (String app : apps) {
				LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(app, bizObjectId,
						UserServiceHelper.getCurrentUserId());
				if (result.getHasLicense()) {
					return result;
				}
			}
			// Reached only when no listed app grants a license. The result carries the main
			// message plus two reason lines for the notice page, passed as the string form of the
			// built parameter.
			LicenseCheckResult result = new LicenseCheckResult(false,
					ResManager.loadKDString("没有“财务+供应链+制造分组”中“盈利能力分析”模块许可，请联系管理员。", "LicenseUtil_0", "macc-faf-formplugin" ));
			result.setCancelFormShowParameter(LicenseServiceHelper.buildNoticeFormShowParameter(ResManager.loadKDString("没有“财务+供应链+制造分组”中“盈利能力分析”模块许可，请联系管理员。", "LicenseUtil_0", "macc-faf-formplugin" ),
					Arrays.asList(
							ResManager.loadKDString("租户未购买“财务+供应链+制造分组”许可。", "LicenseUtil_1", "macc-faf-formplugin" ),
							ResManager.loadKDString("用户需要分配“财务+供应链+制造分组”许可分组。", "LicenseUtil_2", "macc-faf-formplugin" )
							)).toString());
			return result;
		} else {
			return LicenseServiceHelper.checkByAppAndBizObj(appId, bizObjectId, UserServiceHelper.getCurrentUserId());
		}
	}

	public static LicenseCheckResult CheckByModule(String appId, String bizObjectId) {
		if ("2UK0B8T0A=WJ".equals(appId)) {
			LicenseCheckResult result;
			// Only users in the checked group reach the module checks; for everyone else this
			// falls through to the failure result below.
			if (LicenseServiceHelper.checkUserInGroup(UserServiceHelper.getCurrentUserId(), 401L).getHasLicense()) {
				String[] modules = new String[] { "PA" };
				for (String module : modules) {
					result = LicenseServiceHelper.checkLicenseModules(module);
					if (result.getHasLicense()) {
						return result;
					}
				}
			}
			result = new LicenseCheckResult(false,
					ResManager.loadKDString("没有“财务+供应链+制造分组”中“盈利能力分析”模块许可，请联系管理员。", "LicenseUtil_0", "macc-faf-formplugin" ));
			result.setCancelFormShowParameter(LicenseServiceHelper.buildNoticeFormShowParameter(ResManager.loadKDString("没有“财务+供应链+制造分组”中“盈利能力分析”模块许可，请联系管理员。", "LicenseUtil_0", "macc-faf-formplugin" ),
					Arrays.asList(
							ResManager.loadKDString("租户未购买“财务+供应链+制造分组”许可。", "LicenseUtil_1", "macc-faf-formplugin" ),
							ResManager.loadKDString("用户需要分配“财务+供应链+制造分组”许可分组。", "LicenseUtil_2", "macc-faf-formplugin" )
					)).toString());
			return result;
		} else {
			return LicenseServiceHelper.checkByAppAndBizObj(appId, bizObjectId, UserServiceHelper.getCurrentUserId());
		}
	}
}
