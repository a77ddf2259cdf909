// Stand-in for the Kingdee Cosmic platform's ToolbarAp: a toolbar (its buttons are the items parented to it).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp<Object> {
}
