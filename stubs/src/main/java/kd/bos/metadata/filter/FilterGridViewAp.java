// Stand-in for the Kingdee Cosmic platform's FilterGridViewAp: the common-filter panel of a list filter.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterGridViewAp extends ContainerAp<Object> {
}
