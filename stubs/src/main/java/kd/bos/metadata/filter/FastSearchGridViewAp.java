// Stand-in for the Kingdee Cosmic platform's FastSearchGridViewAp: the quick-search panel of a list filter.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FastSearchGridViewAp extends ContainerAp<Object> {
}
