// Stand-in for the Kingdee Cosmic platform's report ColumnStyle: a column's cell style with its text colour.
package kd.bos.entity.report;

public class ColumnStyle extends CellStyle {

    private static final long serialVersionUID = 1L;

    private String foreColor;

    public String getForeColor() {
        return foreColor;
    }

    /** The text colour of the column's cells, e.g. "#FF0000". */
    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
