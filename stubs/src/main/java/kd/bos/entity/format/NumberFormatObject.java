// Stand-in for the Kingdee Cosmic platform's NumberFormatObject: a user's number format (separators, grouping, fraction digits).
package kd.bos.entity.format;

public class NumberFormatObject {

    private String decimalSymbol = ".";
    private String groupingSymbol = ",";
    private int groupingSize = 3;
    private int minimumFractionDigits = 0;
    private int maximumFractionDigits = 10;

    public NumberFormatObject() {
    }

    NumberFormatObject(NumberFormatObject other) {
        this.decimalSymbol = other.decimalSymbol;
        this.groupingSymbol = other.groupingSymbol;
        this.groupingSize = other.groupingSize;
        this.minimumFractionDigits = other.minimumFractionDigits;
        this.maximumFractionDigits = other.maximumFractionDigits;
    }

    public String getDecimalSymbol() {
        return decimalSymbol;
    }

    public void setDecimalSymbol(String decimalSymbol) {
        this.decimalSymbol = decimalSymbol;
    }

    public String getGroupingSymbol() {
        return groupingSymbol;
    }

    public void setGroupingSymbol(String groupingSymbol) {
        this.groupingSymbol = groupingSymbol;
    }

    public int getGroupingSize() {
        return groupingSize;
    }

    public void setGroupingSize(int groupingSize) {
        this.groupingSize = groupingSize;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public int getMaximumFractionDigits() {
        return maximumFractionDigits;
    }

    public void setMaximumFractionDigits(int maximumFractionDigits) {
        this.maximumFractionDigits = maximumFractionDigits;
    }
}
