// Stand-in for the Kingdee Cosmic platform's Button: a control the user clicks.
package kd.bos.form.control;

public class Button extends Control {
}
