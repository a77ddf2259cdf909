// Stand-in for the Kingdee Cosmic platform's DateField: a date field definition (day precision).
package kd.bos.metadata.entity.commonfield;

public class DateField extends DateTimeField {
}
