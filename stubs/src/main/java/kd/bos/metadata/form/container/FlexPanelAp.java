// Stand-in for the Kingdee Cosmic platform's FlexPanelAp: a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Object> {
}
