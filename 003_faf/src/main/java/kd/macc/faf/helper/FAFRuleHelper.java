/*
 * Builds combo box items from the records of a given entity that match a filter, sorted by number.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 公用Helper
 */
public class FAFRuleHelper {

    public static List<ComboItem> getComboItems(String entityName, QFilter filter) {
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityName, "id,name,number,enable",
            filter.toArray(), "number");
        // A null or empty query result gives an empty list.
        if (dataCol == null || dataCol.isEmpty()) {
            return new ArrayList<ComboItem>(8);
        }
        List<ComboItem> comboItems = new ArrayList<ComboItem>(dataCol.size());
        for (DynamicObject obj : dataCol) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(obj.getString("name")));
            // Each item shows the record name and carries its id as a string value; every item is
            // visible.
            item.setValue(String.valueOf(obj.getLong("id")));
            item.setItemVisible(true);
            comboItems.add(item);
        }
        return comboItems;
    }
}
