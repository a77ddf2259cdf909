/*
 * Forwards index vector callbacks to the one processor held by this instance: state data goes to
 * dataStateCallback, and search results are returned from searchCallback unchanged.
 */
package kd.macc.faf.mservice;

import kd.macc.faf.vector.processor.AgentIndexVectorProcessor;

/**
 * 指标向量回调服务实现
 */
public class IndexVectorCallbackServiceImpl implements IndexVectorCallbackService {

    private AgentIndexVectorProcessor vectorProcessor = new AgentIndexVectorProcessor();

    @Override
    public void indexDataState(String data) {
        vectorProcessor.dataStateCallback(data);
    }

    @Override
    public String searchIndexCallbackData(String data) {
        return vectorProcessor.searchCallback(data);
    }
}
