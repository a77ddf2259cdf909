// Stand-in for the Kingdee Cosmic platform's FieldsetPanelAp: a collapsible field-set panel.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp<Object> {
}
