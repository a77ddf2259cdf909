/*
 * Reads an integer setting from the custom parameters of the "faf" app, by key, and checks it
 * against an inclusive min-to-max range. An empty value, a value out of range, or any failure
 * while loading or parsing gives the default instead. The value is loaded on the first getCount
 * call and kept in the instance.
 */
package kd.macc.faf.bservice;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.LogFactory;
import kd.macc.faf.mservice.AppParamServiceHelper;

/**
 * F7记录条数获取
 */
public class F7LimitCountValidator {
    //存放参数key
    private final String key;

    private final int max_count;

    private final int min_count;

    //未设置默认的显示条目数量
    private final int defaultCount;

    /**
     * Stays null until the first getCount call; after that it holds the checked value.
     */
    private Integer count;

    public F7LimitCountValidator(String key, int max, int min, int defaultCount) {
        this.key = key;
        this.max_count = max;
        this.min_count = min;
        this.defaultCount = defaultCount;
    }

    private void initCount() {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
            AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Collections.singleton(key));
            Map<String, String> map = AppParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
            String valdstr = map.get(key);
            if (StringUtils.isNotEmpty(valdstr)) {
                int val = Integer.parseInt(valdstr.trim());
                // For example, with min 1, max 100 and default 20, a stored " 50 " gives 50, and
                // "500" gives 20. Both bounds are allowed.
                if (min_count <= val && val <= max_count) {
                    this.count = val;
                } else {
                    this.count = defaultCount;
                }
            } else {
                this.count = defaultCount;
            }
        } catch (Exception ex) {
            // Any exception, such as non-numeric text from parseInt, falls back to the default and
            // is logged instead of being passed on.
            this.count = defaultCount;
            LogFactory.getLog(F7LimitCountValidator.class).error("faf.exception", ex);
        }
    }

    public int getCount() {
        // Later calls reuse the first result, even if the parameter changes afterwards.
        if (count == null) {
            initCount();
        }
        return count;
    }
}
