/*
 * Calls getBalance on the fi/gl BalanceService through DispatchServiceHelper, passing the query
 * parameter's string form. The JSON text it returns is turned into a list of maps.
 */
package kd.macc.faf.datasync.util;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.macc.faf.datasync.param.BalanceQueryParam;

public class GlServiceHelper {

    private static final Log logger = LogFactory.getLog(GlServiceHelper.class);

    /**
     * 调用总账服务查询余额
     *
     * @param queryParam 查询参数
     * @return {@link List}<{@link Map}<{@link String}, {@link Object}>>
     */
    public static List<Map<String, Object>> getBalance(BalanceQueryParam queryParam){
        // 调用总账余额服务
        logger.info("MACC-BALANCE Invoke service");
        String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[] { queryParam.toString() });
        // 日志输出
        logger.info("MACC-BALANCE result: " + result);

        // A null reply yields an immutable empty list rather than null.
        if(result == null){
            return Collections.emptyList();
        }
        // 返回结果反序列化

        try {
            // The cast is unchecked, so list elements are not verified to be maps here. A
            // deserialization IOException is logged with its stack trace and rethrown as a
            // KDException with systemError.
            return (List<Map<String, Object>>) JSONUtils.cast(result, List.class);
        } catch (IOException e) {
            logger.info("[MACC-FAF] getBalance" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(BosErrorCode.systemError, new Object[]{"result deSerialize error : " + e.getMessage()});
        }
    }
}
