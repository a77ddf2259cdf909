// Stand-in for the Kingdee Cosmic platform's FilterContainerAp: the filter area of a list.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterContainerAp extends ContainerAp<Object> {
}
