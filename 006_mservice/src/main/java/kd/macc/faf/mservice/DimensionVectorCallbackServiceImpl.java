/*
 * Forwards dimension vector callbacks to the one processor held by this instance: state
 * notifications go to dataStateCallback, and search results are returned from searchCallback
 * unchanged.
 */
package kd.macc.faf.mservice;

import kd.macc.faf.vector.processor.AgentDimensionVectorProcessor;

/**
 * 维度向量回调服务实现
 */
public class DimensionVectorCallbackServiceImpl implements DimensionVectorCallbackService {

    private AgentDimensionVectorProcessor vectorProcessor = new AgentDimensionVectorProcessor();

    @Override
    public void dataState(String params) {
        vectorProcessor.dataStateCallback(params);
    }

    @Override
    public String searchCallbackData(String params) {
        return vectorProcessor.searchCallback(params);
    }
}
