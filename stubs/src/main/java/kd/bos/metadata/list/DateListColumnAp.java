// Stand-in for the Kingdee Cosmic platform's DateListColumnAp: a date column of a list grid.
package kd.bos.metadata.list;

public class DateListColumnAp extends ListColumnAp {
}
