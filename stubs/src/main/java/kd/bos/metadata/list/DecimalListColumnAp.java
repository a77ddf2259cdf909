// Stand-in for the Kingdee Cosmic platform's DecimalListColumnAp: a decimal column of a list grid.
package kd.bos.metadata.list;

public class DecimalListColumnAp extends ListColumnAp {
}
