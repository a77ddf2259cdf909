// Stand-in for the Kingdee Cosmic platform's IListColumnAp: a column of a list grid, on one field.
package kd.bos.list;

public interface IListColumnAp {

    String getListFieldId();
}
