// Stand-in for the Kingdee Cosmic platform's NumberFormat (kd.bos.entity.format): builds a java.text.Format from a user's number format.
package kd.bos.entity.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;

public class NumberFormat {

    /** Decimal format with the user's separators and fraction digits, rounding half up. */
    public Format getFormat(FormatObject formatObject) {
        NumberFormatObject nf = formatObject.getNumberFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(firstChar(nf.getDecimalSymbol(), '.'));
        String grouping = nf.getGroupingSymbol();
        boolean useGrouping = grouping != null && !grouping.isEmpty() && nf.getGroupingSize() > 0;
        if (useGrouping) {
            symbols.setGroupingSeparator(grouping.charAt(0));
        }
        DecimalFormat format = new DecimalFormat("0", symbols);
        format.setGroupingUsed(useGrouping);
        if (useGrouping) {
            format.setGroupingSize(nf.getGroupingSize());
        }
        format.setMinimumFractionDigits(nf.getMinimumFractionDigits());
        format.setMaximumFractionDigits(nf.getMaximumFractionDigits());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    private static char firstChar(String value, char defaultChar) {
        return value == null || value.isEmpty() ? defaultChar : value.charAt(0);
    }
}
