// Stand-in for the Kingdee Cosmic platform's value comparator of a field: tells whether a field value counts as empty.
package kd.bos.entity.validate;

public interface IValueComparator {

    boolean isEmpty(Object value);
}
