// Stand-in for the Kingdee Cosmic platform's AppMetadataCache: applications read from bos_devportal_bizapp in the store.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number",
                new QFilter("number", "=", appNumber).or("id", "=", appNumber).toArray());
        return app == null ? null : new AppInfo(app.getString("id"), app.getString("number"));
    }
}
