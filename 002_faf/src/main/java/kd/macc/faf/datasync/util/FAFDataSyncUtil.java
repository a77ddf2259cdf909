/*
 * Static helpers for data sync, covering three jobs. Status messages are kept in a distributed
 * cache under "FAF|" plus a log id. Row metadata is built through ORM from an entity and a field
 * list. Loosely typed values are coerced into the column type of a RowX. setRowXValue converts a
 * value to the target column's DataType and overwrites the cell, addRowXValue adds a decimal to
 * the cell's current value, and getBigDecimal applies the same decimal parsing without a row.
 * Error entries take precedence in the cache: the non-error writers skip a key whose message
 * starts with "error" unless told to force it.
 */
package kd.macc.faf.datasync.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * The type Faf data sync util.
 */
public class FAFDataSyncUtil {
    private static final Log logger = LogFactory.getLog(FAFDataSyncUtil.class);
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own yyyy-MM-dd instance for
     * parsing string dates in setRowXValue.
     */
    protected static ThreadLocal<SimpleDateFormat> threadLocal = ThreadLocal.withInitial(()->
            new SimpleDateFormat("yyyy-MM-dd")
    );


    public static void updateCacheErrorMessage(DistributeCache cache, Long logId, String message){
        // The "error:" prefix is what the other two cache writers check before overwriting.
        cache.put("FAF|" + logId,  "error:" + message);
    }

    /**
     * 将成功消息写入分布式缓存
     *
     * @param cache        缓存
     * @param logId        日志id
     * @param message      消息
     * @param forceCover 是否强制覆盖？如果为false则不会覆盖已存在的 error 信息
     */
    public static void updateCacheSuccessMessage(DistributeCache cache, Long logId, String message, boolean forceCover){
        String cacheMessage = cache.get("FAF|" + logId);
        // With forceCover false an existing error entry is kept; a missing key, any other message,
        // or forceCover true lets the success text replace it.
        if(!forceCover && cacheMessage != null && cacheMessage.startsWith("error")){
            return;
        }
        cache.put("FAF|" + logId,  "success:" + message);
    }

    public static void updateCacheMessage(DistributeCache cache, Long logId, String message){
        String cacheMessage = cache.get("FAF|" + logId);
        // Same guard as the success writer but with no override, and the message is stored without
        // any prefix.
        if( cacheMessage != null && cacheMessage.startsWith("error")){
            return;
        }
        cache.put("FAF|" + logId, message);
    }

    /**
     * Gets model row meta.
     *
     * @param analysisModelEntity the analysis model entity
     * @param fieldSet            the field set
     * @return the model row meta
     */
    public static RowMeta getModelRowMeta(String analysisModelEntity, Set<String> fieldSet){
        // Field names are joined with commas in the set's iteration order, which fixes the column
        // order of the returned RowMeta.
        String fields = String.join(",", fieldSet);
        return ORM.create().createRowMeta(analysisModelEntity,fields);
    }

    /**
     * Gets detail model row meta.
     *
     * @param modelId the model id
     * @return the detail model row meta
     */
    public static RowMeta getDetailModelRowMeta(Long modelId){
        // 模型附件信息
        DataSyncModel syncModel = BusinessDynamicFactory.createDataSyncModel(modelId);
        // entity 下的字段数据，用于字段转换
        String selectFields = syncModel.getSelectFields();
        // Columns come from the model's detail entity number and its select-field list rather than
        // from a caller-supplied set.
        return ORM.create().createRowMeta(syncModel.getEntitynumber_d(),selectFields);
    }

    /**
     * Sets row x value.
     *
     * @param result     the result
     * @param key        the key
     * @param value      the value
     * @param newRowMeta the new row meta
     * @return the row x value
     */
    public static RowX setRowXValue(RowX result, String key, Object value, RowMeta newRowMeta){
        // Passing false means unparseable decimals are logged and skipped instead of raising an
        // exception.
        return setRowXValue(result, key, value, newRowMeta, false);
    }

    /**
     * Sets row x value 数据转换行
     * @param result        动态数据包
     * @param key           键
     * @param value         值
     * @param newRowMeta    新列元数据
     * @param throwException 是否抛出异常
     * @return {@link RowX}
     */
    public static RowX setRowXValue(RowX result, String key, Object value, RowMeta newRowMeta, boolean throwException){
        // A null key leaves the row untouched; otherwise the key has to name a field of
        // newRowMeta, since its field is dereferenced without a check.
        if(key == null){
            return result;
        }
        Field field = newRowMeta.getField(key);
        DataType dataType = field.getDataType();
        // 字符串静态化
        if(DataType.StringType.equals(dataType)){
            // 空字符
            if(value == null){
                // A null string value is stored as a single space rather than null.
                value = " ";
            }
            result.set(newRowMeta.getFieldIndex(key), value.toString());
        }else if(DataType.LongType.equals(dataType)){
            // 长整型静态化
            try {
                if(value == null){
                    value = 0L;
                }
                if(value instanceof Long){
                    result.set(newRowMeta.getFieldIndex(key), value);
                }else {
                    // Non-Long values go through their string form, so "42" becomes 42L, while
                    // "42.0" or "" throws NumberFormatException; that exception is only logged and
                    // the cell keeps its previous value.
                    result.set(newRowMeta.getFieldIndex(key), Long.valueOf(value.toString()));
                }
            }catch (NumberFormatException e){
                // 数字格式异常
                logger.info("[MACC-FAF] NumberFormatException " + e.getMessage() + value);
            }
        }else if(DataType.BigDecimalType.equals(dataType)){
                // 长小数化
            if(value == null){
                value = BigDecimal.ZERO;
            }
            if(value instanceof BigDecimal){
                result.set(newRowMeta.getFieldIndex(key), value);
            }else {
                try{
                    // Full-width and ASCII commas are stripped, so "1,234.50" parses as 1234.50. A
                    // percent sign divides by 100 through a double, so "12.5%" gives 0.125.
                    String valueString = value.toString().replace("，","").replace(",","");
                    if (valueString.contains("%")){
                        // 处理百分比%
                        valueString = valueString.replace("%","");
                        double percent = Double.parseDouble(valueString) / 100.0;
                        result.set(newRowMeta.getFieldIndex(key), BigDecimal.valueOf(percent));
                    }else {
                        // Blank text after stripping counts as 0; any other text BigDecimal cannot
                        // parse falls to the catch.
                        valueString = StringUtils.isBlank(valueString) ? "0" : valueString;
                        BigDecimal bigDecimal = new BigDecimal(valueString);
                        result.set(newRowMeta.getFieldIndex(key), bigDecimal);
                    }

                }catch (Exception e) {
                    // throwException only matters for decimal columns; the long, integer and date
                    // branches always log and continue.
                    if (throwException){
                        throw new KDBizException("TEMPPORARY BigDecimalType dataFormatException");
                    }
                    // 数字格式异常
                    logger.info("[MACC-FAF] parseException " + e.getMessage() + value);
                }
            }

        }else if(DataType.IntegerType.equals(dataType)){
            // 整型静态化
            try {
                if(value == null){
                    value = 0;
                }
                if(value instanceof Integer){
                    result.set(newRowMeta.getFieldIndex(key), value);
                }else {
                    // Integer columns follow the Long rules: null becomes 0, other values are
                    // parsed from their string form, and failures are logged with the cell
                    // unchanged.
                    result.set(newRowMeta.getFieldIndex(key), Integer.valueOf(value.toString()));
                }
            }catch (NumberFormatException e){
                // 数字格式异常
                logger.info("[MACC-FAF] NumberFormatException " + e.getMessage() + value);
            }
        }else if(DataType.TimestampType.equals(dataType)){
            // 时间静态化
            if(value == null){
                // 空日期
                result.set(newRowMeta.getFieldIndex(key), null);
                // Returns early so a null date never reaches the parse below.
                return result;
            }
            if(value instanceof Date){
                // 就是日期
                result.set(newRowMeta.getFieldIndex(key), value);
            }else {
                // The text must start with a yyyy-MM-dd date. DateFormat.parse(String) ignores
                // trailing text such as a time, so the stored date is midnight in the default time
                // zone. A ParseException is logged and the cell keeps its previous value.
                try {
                    // 字符串日期
                    Date date = threadLocal.get().parse(value.toString());
                    result.set(newRowMeta.getFieldIndex(key), date);
                } catch (ParseException e) {
                    // 日期格式异常
                    logger.info("[MACC-FAF] parseException " + e.getMessage() + value);
                }
            }
        }else {
            // Any other column type receives the value exactly as given, with no conversion and no
            // null default.
            result.set(newRowMeta.getFieldIndex(key), value);
        }

        return result;
    }

    /**
     * Uses the same parsing as the decimal branch of setRowXValue but returns the number. Null
     * gives ZERO, and a BigDecimal is returned as is. A parse failure either throws or, when
     * throwException is false, is logged and yields ZERO.
     */
    public static BigDecimal getBigDecimal(Object value, boolean throwException){
        if(value == null){
            return BigDecimal.ZERO;
        }else if(value instanceof BigDecimal){
            return (BigDecimal)value;
        }else {
            try{
                String valueString = value.toString().replace("，","").replace(",","");
                if (valueString.contains("%")){
                    //处理百分比%
                    valueString = valueString.replace("%","");
                    double percent = Double.parseDouble(valueString) / 100.0;
                    return BigDecimal.valueOf(percent);
                }else {
                    valueString = StringUtils.isBlank(valueString) ? "0" : valueString;
                    return new BigDecimal(valueString);
                }
            }catch (Exception e) {
                if (throwException){
                    throw new KDBizException("TEMPPORARY BigDecimalType dataFormatException");
                }
                // 数字格式异常
                logger.info("[MACC-FAF] parseException " + e.getMessage() + value);
                return BigDecimal.ZERO;
            }
        }

    }

    /**
     * Adds value to row x.
     * @param result        动态数据包
     * @param key           键
     * @param value         值
     * @param newRowMeta    新列元数据
     * @return {@link RowX}
     */
    public static RowX addRowXValue(RowX result, String key, Object value, RowMeta newRowMeta){
        // Only BigDecimal columns are handled; for any other column type the row is returned
        // unchanged.
        if(key == null){
            return result;
        }
        Field field = newRowMeta.getField(key);
        DataType dataType = field.getDataType();
        if(DataType.BigDecimalType.equals(dataType)){
            // 长小数化
            if(value == null){
                value = BigDecimal.ZERO;
            }
            int fieldIndex = newRowMeta.getFieldIndex(key);
            // A null cell counts as zero, so the first add into an empty cell just stores the
            // value; a cell holding 10.5 plus "1,000" becomes 1010.5.
            BigDecimal originalValue = (result.getBigDecimal(fieldIndex) == null? BigDecimal.ZERO: result.getBigDecimal(fieldIndex));
            if(value instanceof BigDecimal){
                result.set(fieldIndex, originalValue.add((BigDecimal)value));
            }else {
                try{
                    String valueString = value.toString().replace("，","").replace(",","");
                    if (valueString.contains("%")){
                        //处理百分比%
                        valueString = valueString.replace("%","");
                        double percent = Double.parseDouble(valueString) / 100.0;
                        result.set(fieldIndex, originalValue.add(BigDecimal.valueOf(percent)));
                    }else {
                        valueString = StringUtils.isBlank(valueString) ? "0" : valueString;
                        BigDecimal bigDecimal = new BigDecimal(valueString);
                        result.set(fieldIndex, originalValue.add(bigDecimal));
                    }

                }catch (Exception e) {
                    // Parse failures here are always rethrown as KDBizException carrying the
                    // original message; there is no option to skip them.
                    logger.info("[MACC-FAF] Exception " + e.getMessage() + value);
                    throw new KDBizException(e.getMessage());
                }
            }

        }

        return result;
    }
 }
