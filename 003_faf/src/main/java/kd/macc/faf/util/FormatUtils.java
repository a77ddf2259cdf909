/*
 * Formats a BigDecimal as text using a user's number format with a fixed count of decimal places,
 * defaulting to the current request's user.
 */
package kd.macc.faf.util;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormat;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class FormatUtils {
    public static String formatNumber(Long userId, int precision, BigDecimal number) {
        FormatObject formatObject = InteServiceHelper.getUserFormat(userId);
        NumberFormatObject numberFormat = formatObject.getNumberFormat();
        // Setting both bounds to precision fixes the decimals, so with precision 2 a value of 3.5
        // is written with two fraction digits.
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);
        return new NumberFormat().getFormat(formatObject).format(number);
    }

    public static String formatNumber(int precision, BigDecimal number) {
        return formatNumber(Long.valueOf(RequestContext.get().getCurrUserId()), precision, number);
    }
}
