// Stand-in for the Kingdee Cosmic platform's CreateDateField: a field definition filled with the row's creation time.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.entity.commonfield.Field;

public class CreateDateField extends Field<DateTimeProp> {
}
