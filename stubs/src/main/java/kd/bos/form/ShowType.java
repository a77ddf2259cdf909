// Stand-in for the Kingdee Cosmic platform's ShowType: where a form is shown (modal dialog, new main tab, in a container).
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer,
    NonModal
}
