/*
 * Adds a fixed dim_ prefix to business-dimension numbers and wraps their names in a localized
 * business-dimension label.
 */
package kd.macc.faf.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class BizVoucherHelper {
    /**
     * 业务维度前缀
     */
    public static final String PREFIX = "dim_";

    /**
     * 增加业务维度前缀
     */
    public static String addPrefix(String number) {
        // Null or empty input yields null here but an empty string in addNamePrefix, e.g. "org"
        // becomes "dim_org".
        return StringUtils.isEmpty(number) ? null : PREFIX + number;
    }

    /**
     * 增加业务维度名称前缀
     */
    public static String addNamePrefix(String name) {
        return StringUtils.isEmpty(name) ? ""
            : String.format(ResManager.loadKDString("业务维度_%s", "BizVoucherHelper_0", "macc-faf-common"), new Object[] {name});
    }

}
