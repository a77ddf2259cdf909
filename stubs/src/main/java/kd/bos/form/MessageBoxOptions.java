// Stand-in for the Kingdee Cosmic platform's MessageBoxOptions: the buttons a message box offers.
package kd.bos.form;

public enum MessageBoxOptions {
    OK,
    OKCancel,
    YesNo
}
