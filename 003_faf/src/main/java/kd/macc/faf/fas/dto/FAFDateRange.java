/*
 * Holds a date range as two fixed "yyyy-MM-dd" strings, with Date and LocalDate forms that are
 * filled from them when first asked for. The strings come from a "start,end" text, from two Dates,
 * or directly. An empty side stays empty and its date getters return null. Display and text forms
 * are built from the strings, and toDate reuses the parsing for a single date.
 */
package kd.macc.faf.fas.dto;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public class FAFDateRange implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * One formatter per instance. SimpleDateFormat is lenient by default, so text such as
     * "2024-13-01" rolls over to 1 January 2025 instead of failing.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private Date startDate;

    private Date endDate;

    /**
     * LocalDate时间
     */
    private LocalDate startLocalDate;
    private LocalDate endLocalDate;


    private final String startDateStr;

    private final String endDateStr;

    /**
     * Splits on commas and keeps the first two parts, leaving dates unparsed until a getter needs
     * them. A null range, or text with fewer than two parts such as "2024-01-01" or "2024-01-01,"
     * (split drops trailing empty parts), throws a format error.
     */
    public FAFDateRange(String range) {
        try {
            String[] _daterange = range.split(",");
            startDateStr = _daterange[0];
            endDateStr = _daterange[1];
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期区间格式错误：%s ", "FAFDateRange_0", "macc-faf-common", new Object[0]), range));
        }
    }

    /**
     * A null Date gives an empty string for that side, so getShowText shows that side blank.
     */
    public FAFDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        if (startDate != null) {
            this.startDateStr = simpleDateFormat.format(startDate);
        } else {
            this.startDateStr = "";
        }
        if (endDate != null) {
            this.endDateStr = simpleDateFormat.format(endDate);
        } else {
            this.endDateStr = "";
        }
    }


    /**
     * Non-empty strings are parsed at once, so bad text fails here rather than in a getter; an
     * empty or null side leaves its Date null.
     */
    public FAFDateRange(String startDateStr, String endDateStr) {
        this.startDateStr = startDateStr;
        this.endDateStr = endDateStr;
        try {
            if (StringUtils.isNotEmpty(startDateStr)) {
                this.startDate = simpleDateFormat.parse(startDateStr);
            }
            if (StringUtils.isNotEmpty(endDateStr)) {
                this.endDate = simpleDateFormat.parse(endDateStr);
            }
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期区间格式错误：%1$s ~ %2$s ", "FAFDateRange_1", "macc-faf-common", new Object[0]), startDateStr, endDateStr));
        }
    }


    public String getStartDateStr() {
        return startDateStr;
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public String getShowText() {
        return this.getStartDateStr() + " ~ " + this.getEndDateStr();
    }

    /**
     * Produces the "start,end" form accepted by the single-string constructor, e.g.
     * "2024-01-01,2024-01-31".
     */
    public String getDateRange() {
        return this.getStartDateStr() + "," + this.getEndDateStr();
    }

    public Date getStartDate() {
        // Parses and caches on first call, which matters after the "start,end" constructor because
        // it stores only strings.
        if (startDate == null && StringUtils.isNotEmpty(startDateStr)) {
            try {
                this.startDate = simpleDateFormat.parse(startDateStr);
            } catch (ParseException e) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("日期过时错误:%s", "FAFDateRange_2", "macc-faf-common", new Object[0]), startDateStr));
            }
        }

        return startDate;
    }

    public Date getEndDate() {
        if (endDate == null && StringUtils.isNotEmpty(endDateStr)) {
            try {
                this.endDate = simpleDateFormat.parse(endDateStr);
            } catch (ParseException e) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("日期过时错误:%s", "FAFDateRange_2", "macc-faf-common", new Object[0]), endDateStr));
            }
        }
        return endDate;
    }

    public LocalDate getStartLocalDate() {
        if (startLocalDate == null && StringUtils.isNotEmpty(startDateStr)) {
            // Parsed with ISO_DATE separately from the Date form, so unlike the lenient formatter
            // an impossible date throws DateTimeParseException, which is not wrapped.
            startLocalDate = LocalDate.parse(startDateStr, DateTimeFormatter.ISO_DATE);
        }
        return startLocalDate;
    }

    public LocalDate getEndLocalDate() {
        if (endLocalDate == null && StringUtils.isNotEmpty(endDateStr)) {
            endLocalDate = LocalDate.parse(endDateStr, DateTimeFormatter.ISO_DATE);
        }
        return endLocalDate;
    }

    /**
     * Parses one "yyyy-MM-dd" text through the string constructor. Empty input returns null and
     * unreadable text throws a business error.
     */
    public static Date toDate(String dateStr) {
        return new FAFDateRange(dateStr, null).getStartDate();
    }
}
