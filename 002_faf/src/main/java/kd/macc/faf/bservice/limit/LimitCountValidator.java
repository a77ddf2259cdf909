/*
 * Resolves a numeric limit from the app custom parameter named by key, and does so lazily on the
 * first getCount. The value from the "faf" app is used first, then the value from the "pa" app. A
 * value counts only if it is non-empty and lies within min and max, both inclusive; otherwise
 * defaultCount is used. The resolved value is cached in count and never reloaded.
 */
package kd.macc.faf.bservice.limit;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class LimitCountValidator {

    private final String key;
    private final int max_count;
    private final int min_count;
    private final int defaultCount;

    /**
     * Null until the first getCount; initCount sets it on every path.
     */
    private Integer count;

    public LimitCountValidator(String key,
                              int max,
                              int min,
                              int defaultCount) {
        this.key = key;
        this.max_count = max;
        this.min_count = min;
        this.defaultCount = defaultCount;
    }

    private void initCount() {
        try {
            // Example with min 1 and max 100: if faf holds "500", that value is out of range and
            // gives null, so pa is read; if pa holds "50", count becomes 50.
            Integer faf = loadCountBy("faf");
            if (faf == null) {
                Integer pa = loadCountBy("pa");
                if (pa == null) {
                    this.count = defaultCount;
                } else {
                    this.count = pa;
                }
            } else {
                this.count = faf;
            }
        } catch (Exception ex) {
            // A failure in the faf lookup also skips pa. For example, "abc" throws
            // NumberFormatException, so the default is used.
            count = defaultCount;
            LogFactory.getLog(LimitCountValidator.class).error("faf.exception", ex);
        }
    }

    private Integer loadCountBy(String appId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Collections.singleton(key));
        Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        String valdstr = map.get(key);
        if (StringUtils.isNotEmpty(valdstr)) {
            // Surrounding spaces are trimmed, so " 20 " parses as 20.
            int val = Integer.parseInt(valdstr.trim());
            if (min_count <= val && val <= max_count) {
                return val;
            }
        }
        return null;
    }

    public int getCount() {
        if (count == null) {
            initCount();
        }
        if (count == null) {
            return defaultCount;
        } else {
            return count;
        }
    }

}
