// Stand-in for the Kingdee Cosmic platform's MetadataDao: reads design-time metadata, listed in the store by kind.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

    /** The metadata id of the entity or form with that number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null || category == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(category.getListEntity(), "id",
                new QFilter("number", "=", number).toArray());
        return row == null ? null : row.getString("id");
    }
}
