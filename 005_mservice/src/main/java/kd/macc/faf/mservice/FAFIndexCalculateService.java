package kd.macc.faf.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * 指标计算相关
 *
 */
public interface FAFIndexCalculateService {

    /**
     * 方法功能：查询选择指标依赖的所有分组维度值，用来给指标对比计算中展示在选择分组维度
     * <br/>
     * @param indexPage
     * @param scheduleId
     * @return
     * @ps scheduleId：可为空
     */
    public Map<String,Object> querySelectableGroupDimensions(Long indexPage,Long scheduleId);

    public Map<String,Object> querySelectableGroupDimensions(Long indexPage);

    @Deprecated
    Map<String,Object>  commitComparisonCalculate(Long indexPage, Long schemeid, Map<Long,Object[]> fieldValues, Map<String,Object> groupDimension);

    @Deprecated
    Map<String,Object> commitComparisonCalculate(Long indexPage, Map<Long,Object[]> groupDimensionFieldValues,Map<String,Object> groupDimension);

    /**
     * 方法功能：根据指标看板获取对应主键id数据，计算指标
     * @param indexPage
     * @param params
     * @return
     */
    public Map<String,Object> commitMix(Long indexPage,Map<String,Object> params);

    /**
     * 方法功能:根据指标看板和指标获取计算完结果
     */
    @Deprecated
    public List<Row> getCalculateResult(String indexCode,int number,int size);



}
