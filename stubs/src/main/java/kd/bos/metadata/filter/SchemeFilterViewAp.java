// Stand-in for the Kingdee Cosmic platform's SchemeFilterViewAp: the scheme-filter panel of a list filter.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class SchemeFilterViewAp extends ContainerAp<Object> {
}
