// Stand-in for the Kingdee Cosmic platform's QingViewAp: the Qing (light analysis) view of a list.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class QingViewAp extends ContainerAp<Object> {
}
