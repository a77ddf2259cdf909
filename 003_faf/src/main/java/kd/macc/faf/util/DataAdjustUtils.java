/*
 * Decides whether data for one analysis model, period and organization may be collected again by
 * checking for blocking data adjustment bills.
 */
package kd.macc.faf.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 数据调整工具
 **/
public class DataAdjustUtils {
    private static final Log logger = LogFactory.getLog(DataAdjustUtils.class);
    private static final String log_prefix = "DataAdjustUtils>>>";

    /**
     * 是否允许数据重新收集
     * 存在符合条件（状态为B、C、E且调整状态为1）的数据调整单时不允许
     * @param analysisId 分析模型ID
     * @param period 期间ID
     * @param org 当前组织ID
     */
    public static boolean allowReCollectData(Long analysisId, Long period, Long org){
        logger.info(log_prefix + "allowReCollectData:" + String.format("[analysisId:%d;period:%d;org:%d",analysisId, period, org));

        // Blocking bills are pa_dataadjust rows for the given model, period and creating org that
        // have a summary entry of adjtype 0, a bill status of B, C or E, and adjuststatus 1.
        DynamicObjectCollection dataadjust = QueryServiceHelper.query("pa_dataadjust", "id,billno",
                new QFilter[]{new QFilter("analysismodel","=",analysisId),
                        new QFilter("period","=",period),
                        new QFilter("summaryentry.adjtype","=","0"),
                        new QFilter("createorg","=",org),
                        new QFilter("billstatus","in",new String[]{"B","C","E"}).and(new QFilter("adjuststatus","=","1"))});

        boolean allowReCollectData = true;
        // A null or empty query result allows recollection; any matching bill forbids it, and the
        // bill numbers are gathered only to be logged.
        if(dataadjust != null && dataadjust.isEmpty() == false){
            Set<String> billno = dataadjust.stream().map(e->e.getString("billno")).collect(Collectors.toSet());
            logger.info(log_prefix + "allowReCollectData:【billno】:" + billno.toString());
            allowReCollectData = false;
        }
        return allowReCollectData;
    }
}
