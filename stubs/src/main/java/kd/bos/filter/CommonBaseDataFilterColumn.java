// Stand-in for the Kingdee Cosmic platform's CommonBaseDataFilterColumn: a common-filter column on a reference field
// (its values are rows of the referenced entity).
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    public CommonBaseDataFilterColumn() {
    }

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
