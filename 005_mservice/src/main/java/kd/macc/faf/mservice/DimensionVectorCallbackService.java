package kd.macc.faf.mservice;

/**
 * 功能描述： 指标编制向量化状态回写
 */
public interface DimensionVectorCallbackService {
    /**
     * 接收智能体的向量化状态数据
     *
     * @param json
     */
    void dataState(String json);

    /**
     * 搜索向量化回调数据
     *
     * @param json
     * @return
     */
    String searchCallbackData(String json);
}
