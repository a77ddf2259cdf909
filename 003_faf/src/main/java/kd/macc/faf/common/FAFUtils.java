/*
 * Static helpers used across the faf module. They cover turning exceptions into KDBizException
 * with messages that end in a "。" full stop, null and zero checks and conversions for primary-key
 * values, date-range filters, guarded reads from DynamicObject, map inversion, property path
 * naming, duration text and id-list parsing. The throwEx and bizExption methods each log the
 * exception first, then either pass a KDBizException through unchanged or wrap any other exception
 * through endStopSymbol.
 */
package kd.macc.faf.common;

import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.macc.faf.fas.dto.FAFDateRange;

public class FAFUtils {

    private static final Log logger = LogFactory.getLog(FAFUtils.class);

    /**
     * 异常信息以句号结束
     */
    public static String endStopSymbol(String desc, Exception ex) {
        // A null prefix is treated as empty so it does not print as "null".
        if (desc == null) {
            desc = "";
        }
        String message = null;
        // A KDException gives its own message, and any other exception gives its cause's message.
        // If that is empty, toString is used: a RuntimeException("x") with no cause becomes
        // "java.lang.RuntimeException: x", and with an empty desc the result is that text plus
        // "。".
        if (ex instanceof KDException) {
            message = ex.getMessage();
        } else if (ex.getCause() != null) {
            message = ex.getCause().getMessage();
        }

        if (StringUtils.isEmpty(message)) {
            message = ex.toString();
        }

        // Skipping the suffix when the message already ends in "。" keeps the full stop from being
        // doubled.
        if (message != null && message.endsWith("。")) {
            return String.format("%s%s", desc, message);
        } else {
            return String.format("%s%s。", desc, message);
        }
    }

    public static void throwEx(Exception ex) {
        logger.error("faf.exception", ex);
        // A business exception is rethrown as it is, so its own error code and message survive.
        // For these, desc in the two-argument form is ignored.
        if (ex instanceof KDBizException) {
            throw (KDBizException)ex;
        } else {
            throw new KDBizException(new ErrorCode("faf.exception", FAFUtils.endStopSymbol("", ex)));
        }
    }

    public static void throwEx(String desc, Exception ex) {
        logger.error("faf.exception", ex);

        if (ex instanceof KDBizException) {
            throw (KDBizException)ex;
        } else {
            throw new KDBizException(new ErrorCode("faf.exception", FAFUtils.endStopSymbol(desc, ex)));
        }
    }

    /**
     * Converts the same way as throwEx but hands back the exception, so the caller decides where
     * to throw it.
     */
    public static KDBizException bizExption(Exception ex) {
        logger.error("faf.exception", ex);

        if (ex instanceof KDBizException) {
            return (KDBizException)ex;
        } else {
            return new KDBizException(new ErrorCode("faf.exception", FAFUtils.endStopSymbol("", ex)));
        }
    }

    public static KDBizException bizExption(String desc, Exception ex) {
        logger.error("faf.exception", ex);

        if (ex instanceof KDBizException) {
            return (KDBizException)ex;
        } else {
            return new KDBizException(new ErrorCode("faf.exception", FAFUtils.endStopSymbol(desc, ex)));
        }
    }

    /**
     * 不需要强制类型转换
     */
    public static <T> T cast(Object object) {
        // Unchecked cast. A wrong target type only shows up as a ClassCastException where the
        // caller uses the result.
        return (T)object;
    }

    /**
     * 非空
     *
     * @param pkvalue 数据实例 id
     * @return 数据实例 id 是否非空
     */
    public static boolean idNotNull(Object pkvalue) {
        return !idIsNull(pkvalue);
    }

    /**
     * 数据实例 id 是否为空 or 0
     *
     * @param pkvalue 数据实例 id
     * @return 是否为空 or 0
     */
    public static boolean idIsNull(Object pkvalue) {
        // An Integer is widened first so that Integer 0 equals 0L. Other types such as Short or
        // the String "0" are never counted as zero.
        if (pkvalue instanceof Integer) {
            pkvalue = ((Integer)pkvalue).longValue();
        }
        return pkvalue == null || Objects.equals(pkvalue, 0L);
    }

    /**
     * @param pkvalue 数据实例 id 转化 Long
     * @return Long 类型的id
     */
    public static Long toLongPkvalue(Object pkvalue) {
        // Null maps to 0L, which idIsNull treats as empty. Other types are parsed from their
        // string form, and non-numeric text throws NumberFormatException.
        if (pkvalue instanceof Long) {
            return (Long)pkvalue;
        } else if (pkvalue instanceof Integer) {
            return ((Integer)pkvalue).longValue();
        } else {
            if (pkvalue == null) {
                return 0L;
            } else {
                return Long.valueOf(String.valueOf(pkvalue));
            }
        }
    }

    /**
     * 构造时间区间过滤（左闭右开，避免时分秒丢失）
     *
     * @param dateRange 时间区间
     * @param property 区间的属性名称
     * @return QFilter
     */
    public static QFilter timeSection(String property, FAFDateRange dateRange) {
        LocalDate startDate = dateRange.getStartLocalDate();
        LocalDate endDate = dateRange.getEndLocalDate();

        // With both ends null there is no filter and null is returned, so callers must handle
        // null.
        if (endDate == null) {
            if (startDate == null) {
                return null;
            } else {
                return QFilter.of(property + " >= ?", startDate);
            }
        }

        if (startDate == null) {
            // The end day D becomes "< D+1" so that rows carrying a time of day on D still match;
            // a plain "<= D" would drop them.
            return QFilter.of(property + " < ?", endDate.plusDays(1));
        } else {
            return QFilter.of(property + " >= ? and " + property + " < ?", startDate, endDate.plusDays(1));
        }
    }

    /**
     * 获得大文本的下一条字段名称
     *
     */
    public static String bigTextField(String fieldName) {
        return fieldName + "_tag";
    }

    /**
     * 如果参数不是数据实例返回原值
     * 
     * @param obj 原值
     * @return 返回值
     */
    public static Object getPkvalue(Object obj) {
        if (obj instanceof DynamicObject) {
            return ((DynamicObject)obj).getPkValue();
        } else {
            return obj;
        }
    }

    public static <T> T safeGet(DynamicObject dynamicObject, String propertyName) {
        if (dynamicObject == null) {
            return null;
        }
        Object o = dynamicObject.get(propertyName);
        // A null value or an empty string both count as missing. The error names the property's
        // display name, or the raw property name when the type has no such property.
        if (o == null || o instanceof String && StringUtils.isEmpty((String)o)) {
            DynamicProperty property = dynamicObject.getDynamicObjectType().getProperty(propertyName);
            String name = property == null ? propertyName : property.getDisplayName().toString();
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不能为空.", "FAFUtils_0", "macc-faf-common"), name));
        }
        return cast(o);
    }

    public static <T> T safeGet(DynamicObject dynamicObject, String propertyName, T defaultV) {
        // The default is used only when the object itself is null. A null property value on a
        // present object is returned as null, not as the default.
        if (dynamicObject == null) {
            return defaultV;
        }
        return cast(dynamicObject.get(propertyName));
    }

    public static Map<String, Map<Long, Long>> convert(Map<String, Map<Long, Long>> linkMap) {
        if (linkMap == null) {
            return null;
        }
        Map<String, Map<Long, Long>> map = new HashMap<>(linkMap.size());
        Set<Entry<String, Map<Long, Long>>> entries = linkMap.entrySet();
        for (Entry<String, Map<Long, Long>> entry : entries) {
            // Each inner map is inverted on its own. A null outer map gives null, while a null
            // inner map throws in rotate.
            map.put(entry.getKey(), rotate(entry.getValue()));
        }
        return map;
    }

    public static Map<Long, Long> rotate(Map<Long, Long> map) {
        Map<Long, Long> rotate = new HashMap<>(map.size());
        Set<Entry<Long, Long>> entries = map.entrySet();
        for (Entry<Long, Long> entry : entries) {
            // Values become keys. If two keys share a value, the one met later in the HashMap's
            // iteration order overwrites the other, so the result can be smaller than the input.
            rotate.put(entry.getValue(), entry.getKey());
        }
        return rotate;
    }

    public static AbstractMap.SimpleEntry<String, String> getPathPropertyName(IDataEntityProperty property) {
        // A sub-entry property gives "entry.subentry.property" for both the name and the display
        // name. This assumes the sub-entry's parent is an EntryType, since it is cast without a
        // check.
        if (property.getParent() instanceof SubEntryType) {
            SubEntryType parent = (SubEntryType)property.getParent();
            EntryType parentParent = (EntryType)parent.getParent();
            String subEntryPropertyName = parentParent.getName() + "." + parent.getName() + "." + property.getName();
            String subEntryPropertyDisplayName = parentParent.getDisplayName() + "." + parent.getDisplayName() + "."
                + property.getDisplayName();
            return new SimpleEntry<String, String>(subEntryPropertyName, subEntryPropertyDisplayName);
        } else if (property.getParent() instanceof EntryType) {
            EntryType parent = (EntryType)property.getParent();
            String entryPropertyName = parent.getName() + "." + property.getName();
            String entryPropertyDisplayName = parent.getDisplayName() + "." + property.getDisplayName();
            return new SimpleEntry<String, String>(entryPropertyName, entryPropertyDisplayName);
        } else {
            return new SimpleEntry<>(property.getName(), property.getDisplayName() + "");
        }
    }

    public static String calcDurationText(Date startTime, Date endTime) {
        StringBuilder sb = new StringBuilder();
        long milliseconds = endTime.getTime() - startTime.getTime();
        // For 3,725,042 ms: hours = 1, the remainder 125,042 gives 2 minutes, the remainder 5,042
        // gives 5 seconds, and 42 ms remain. Hour, minute and second parts that are zero are left
        // out.
        long hours = milliseconds / (60 * 60 * 1000);
        if (hours > 0) {
            sb.append(String.format(ResManager.loadKDString("%s时", "FAFUtils_1", "macc-faf-common"), hours));
        }
        milliseconds = milliseconds % (60 * 60 * 1000);
        long minutes = milliseconds / (60 * 1000);
        if (minutes > 0) {
            sb.append(String.format(ResManager.loadKDString("%s分", "FAFUtils_2", "macc-faf-common"), minutes));

        }
        milliseconds = milliseconds % (60 * 1000);
        long seconds = milliseconds / (1000);
        if (seconds > 0) {
            sb.append(String.format(ResManager.loadKDString("%s秒", "FAFUtils_3", "macc-faf-common"), seconds));

        }

        milliseconds = milliseconds % (1000);
        // Milliseconds are always appended, so a zero duration still yields a text of 0
        // milliseconds.
        sb.append(String.format(ResManager.loadKDString("%s毫秒", "FAFUtils_4", "macc-faf-common"), milliseconds));
        return sb.toString();
    }

    public static String getExceptionTipMessage(Exception ex) {
        String message = null;
        if (ex instanceof KDException) {
            // A KDException's message is returned as it is, even if blank. Only other exceptions
            // go through the fallbacks below.
            message = ex.getMessage();
            return message;
        } else {
            message = ex.getMessage();
        }

        // The fallback order is own message, then the cause's message, or toString when there is
        // no cause, then the full stack-trace text.
        if (StringUtils.isBlank(message)) {
            if (ex.getCause() != null) {
                message = ex.getCause().getMessage();
            } else {
                message = String.valueOf(ex);
            }
        }

        if (StringUtils.isBlank(message)) {
            message = ExceptionUtils.getExceptionStackTraceMessage(ex);
        }

        return message;
    }

    public static List<Long> toIds(String orgtxt) {
        // For example, "1,2,,3" gives [1, 2, 3], because blank pieces are skipped. Blank or null
        // input returns null, not an empty list.
        if (StringUtils.isNotBlank(orgtxt)) {
            String[] split = orgtxt.trim().split(",");
            List<Long> ids = new ArrayList<>(split.length);
            for (String idtxt : split) {
                if (StringUtils.isNotBlank(idtxt)) {
                    ids.add(Long.valueOf(idtxt));
                }
            }
            return ids;
        }
        return null;
    }
}
