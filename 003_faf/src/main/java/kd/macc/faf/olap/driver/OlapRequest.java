package kd.macc.faf.olap.driver;

import java.util.Map;
import java.util.Set;

import kd.macc.faf.olap.OlapConnectionInformation;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;

/**
 * OLAP 来源服务（BCM/EPM）的元数据与连接请求
 *
 * @param <T> 请求参数类型
 */
public interface OlapRequest<T extends OlapRequestParam> {

    /**
     * @return 体系（模型）下全部维度元数据，键为维度编码
     */
    Map<String, OlapServerDimemsionMetaInfo> loadModuleAllDimensionMetas(T param);

    /**
     * @return 指定编码的维度元数据
     */
    OlapServerDimemsionMetaInfo loadDimension(T param);

    /**
     * @return 维度的全部成员元数据，键为成员编码
     */
    Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(T param);

    /**
     * @return 维度成员 id 对应的成员编码
     */
    Set<String> changeIdToNumber(T param, Set<Long> ids);

    /**
     * @return 数据集/立方的 OLAP 连接信息
     */
    OlapConnectionInformation getOlapConnectionInformation(T param);
}
