package kd.macc.faf.mservice;

/**
 * 功能描述： 指标向量化状态回写
 */
public interface IndexVectorCallbackService {
    /**
     * 接收智能体的指标向量化状态数据
     *
     * @param json
     */
    void indexDataState(String json);

    /**
     * 搜索指标向量化回调数据
     *
     * @param json
     * @return
     */
    String searchIndexCallbackData(String json);
}
