// Stand-in for the Kingdee Cosmic platform's LargeTextField: a large (unbounded) text field definition; the full
// text is kept in a second column, the tag column.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.LargeTextProp;

public class LargeTextField extends Field<LargeTextProp> {

    /** The column holding the full text: the field's column with "_tag". */
    public String getTagFieldName() {
        return getFieldName() + "_tag";
    }
}
