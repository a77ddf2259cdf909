// Stand-in for the Kingdee Cosmic platform's FormatObject: a user's display formats (here the number format).
package kd.bos.entity.format;

public class FormatObject {

    private NumberFormatObject numberFormat = new NumberFormatObject();

    public FormatObject() {
    }

    /** A deep copy, so that callers may change it freely. */
    public FormatObject copy() {
        FormatObject copy = new FormatObject();
        copy.numberFormat = new NumberFormatObject(numberFormat);
        return copy;
    }

    public NumberFormatObject getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormatObject numberFormat) {
        this.numberFormat = numberFormat;
    }
}
