// Stand-in for the Kingdee Cosmic platform's MessageBoxResult: the button the user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(1),
    No(2),
    Cancel(3);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    /** The number of the button (keys of the button-name maps a confirm box is shown with). */
    public int getValue() {
        return value;
    }
}
