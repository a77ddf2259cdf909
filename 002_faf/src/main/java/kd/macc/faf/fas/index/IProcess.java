package kd.macc.faf.fas.index;

import java.io.Serializable;

/**
 * 指标计算过程：指标的标识、分组字段和结果字段
 */
public interface IProcess extends Serializable {

    /**
     * @return 本次计算的根指标
     */
    IProcess getRoot();

    String getIndexName();

    /**
     * @return 带本期前缀的指标编码
     */
    String getIndexNumber();

    /**
     * @return 指标编码
     */
    String getOriginalIndexNumber();

    /**
     * @return 分组字段
     */
    String[] grouper();

    /**
     * @return 精度
     */
    int getScale();

    /**
     * @return 结果中是否保留中间过程字段
     */
    boolean isIncludeProcess();

    /**
     * @return 是否为微服务调用
     */
    boolean isMicroservice();

    /**
     * @return 请求来源（test、service、qing ...）
     */
    String getRequestSource();

    /**
     * @return 决定结果的参数（分组字段、比较类型、是否含过程）拼成的键
     */
    String getParamsKey();

    /**
     * @param prefix 比较类型的前缀（见 FAFComparisonMetaEnum）
     * @return 结果集中本指标在该比较类型下的字段名
     */
    default String getFieldName(String prefix) {
        return prefix + getOriginalIndexNumber();
    }
}
