// Stand-in for the Kingdee Cosmic platform's ConfirmTypes: the kind of a confirm box (its icon and wording).
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Save,
    Delete
}
