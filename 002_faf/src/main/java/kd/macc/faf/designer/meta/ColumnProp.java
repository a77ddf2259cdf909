/*
 * Contract for a column that gives its key, field name, display name and a Field built from them;
 * its index defaults to 99.
 */
package kd.macc.faf.designer.meta;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;

public interface ColumnProp {

    default int getIndex(){return 99;}

    String getKey();
    String getFieldName();
    LocaleString getDisplayName();
    Field<? extends DynamicProperty> createField();


}
