/*
 * Wraps index attribution analysis as a JSON string service: the input is parsed into
 * AnalysisAgentIndexParam, run through AgentIndexAdtributorService.analysisFasIndex, and the
 * output is returned as JSON. Parse and analysis errors do not propagate. A KDBizException's
 * message, or any other exception's message inside a localized "unknown exception" text, becomes
 * an error output serialized like a normal result.
 */
package kd.macc.faf.mservice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.mservice.dto.AnalysisAgentIndexOutput;
import kd.macc.faf.fas.mservice.dto.AnalysisAgentIndexParam;
import kd.macc.faf.fas.service.AgentIndexAdtributorService;

/**
 * 维度指标归因服务实现
 */
public class DimensionAdtributorServiceImpl implements DimensionAdtributorService {

    private static final Log logger = LogFactory.getLog(DimensionAdtributorServiceImpl.class);

    @Override
    public String analysisAgentIndexGroup(String input) {
        logger.info("analysisAgentIndexGroup input: {}", input);
        AnalysisAgentIndexOutput output = null;
        try {
            AnalysisAgentIndexParam param = JSONObject.parseObject(input, AnalysisAgentIndexParam.class);
            AgentIndexAdtributorService adtributorService = new AgentIndexAdtributorService();
            output = adtributorService.analysisFasIndex(param);
        } catch (KDBizException e) {
            logger.error("analysisAgentIndexGroup error", e);
            output = new AnalysisAgentIndexOutput(e.getMessage());
        } catch (Exception e) {
            logger.error("analysisAgentIndexGroup error", e);
            // The resource key and app id select the localized template, and %s receives the
            // exception message.
            String errorMsg = String.format(ResManager.loadKDString("出现未知异常：%s", "DimensionAdtributorServiceImpl_0", "macc-faf-mservice", new Object[0]), e.getMessage());
            output = new AnalysisAgentIndexOutput(errorMsg);
        }
        String result = SerializationUtils.toJsonString(output);
        logger.info("analysisAgentIndexGroup result: {}", result);
        return result;
    }
}
