// Stand-in for the Kingdee Cosmic platform's GroupProp: the reference from base data to its group (tree node) entity.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
