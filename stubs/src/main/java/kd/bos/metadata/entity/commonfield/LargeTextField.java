// Stand-in for the Kingdee Cosmic platform's LargeTextField: a large (unbounded) text field definition.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.VarcharProp;

public class LargeTextField extends Field<VarcharProp> {
}
