/*
 * Seeds period-lock records for analysis models that have none yet. After the SQL upgrade step, it
 * finds model ids with no row in t_pa_accperiodlock and loads those models. For each one it reads
 * the distinct organization/period pairs from the model's data table and batch-inserts one lock
 * record per pair with status "1". Every step appends its outcome to a shared StringBuilder, so a
 * model that fails is logged and skipped instead of stopping the run. The upgrade is marked failed
 * only when an exception escapes upgradePeriod.
 */
package kd.macc.faf.mservice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.dataquery.dto.DataQueryParam;
import kd.macc.faf.dataquery.dto.DataQueryResult;
import kd.macc.faf.dataquery.service.ModelDataService;

/**
 * 分析模型服务实现
 */
public class AnalysisModelServiceImpl implements AnalysisModelService {

    private static final Log logger = LogFactory.getLog(AnalysisModelServiceImpl.class);

    @Override
    public String querySummaryData(String input) {
        logger.info("querySummaryData input: {}", input);
        DataQueryParam param = JSONObject.parseObject(input, DataQueryParam.class);
        ModelDataService dataService = new ModelDataService();
        DataQueryResult output = dataService.querySummaryData(param);
        String result = SerializationUtils.toJsonString(output);
        logger.info("querySummaryData result: {}", result);
        return result;
    }
}
