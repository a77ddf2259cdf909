package kd.macc.faf.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;

/**
 * 定时任务Facade类，供外部使用
 *
 */
public interface FAFFetchDataScheduleService {

    /**
     * 方法功能：同步新增或变更业务数据到分析模型表
     * <br/>
     * @param param {"modelid":Long,"operator":"s/S/r/R","fids":[Long]}
     * @return
     * @ps param：{modelid:long,operator:String,fids:[long]}
     * @ps operator：s:同步新增的, c:同步变更的
     * @ps fids：前端可以根据一次获取回来的数据统计出查询字段和原业务单据fid,后端按照fids在原业务单据集合中做in查询即可
     */
    public ErrorCode createSyncDataTask(Map<String, Object> param);
    
    
    /*
     * 定义的名称为数据加工 
     * 方法功能：生成管理会计计算一体化运行方案的结果汇总计算任务
     * <br/>
     * @param summaryData
     * @return
     */
   public Map<Object,ErrorCode> createManageDataViewTask(Map<Object, DynamicObject> summaryData);
   /**
    * 方法功能：生成管理会计汇总计算模型的结果汇总计算任务
    * <br/>
    * @param modelid
    */
  @Deprecated
  public void summaryModelTask(Long modelid);

  /**
   * 方法功能：生成管理会计分析模型的结果汇总计算任务
   * <br/>
   * @param modelid
   */
@Deprecated
 public void calculateModelLazyTask(Long modelid);

  /**
   * 方法功能：生成管理会计分析模型的结果汇总计算任务
   * <br/>
   * @param modelid
   */
  @Deprecated
  public void summaryCalculateModeTask(Long modelid);

  /**
   * 方法功能：管理会计分析模型调用接口创建表
   * @param modelNumberOrId  分析模型标识/id
   * @param date 代表需要填充的日期
   * @param type
   * detail Union 代表创建一个颗粒度为明细的UNION类型的表
   * summary Union 代表创建一个颗粒度为汇总的UNION类型的表
   * of Union 代表创建一个颗粒度为明细的OF类型的表
   * toOf Union 代表创建一个颗粒度为汇总的OF类型的表
   * index 代表创建一个颗粒度为指标类型的表
   * combination Union 代表创建一个颗粒度为组合汇总的UNION类型的表
   * @param create
   * @return
   */
  @Deprecated
  public boolean createTableTask(Long modelNumberOrId, String date, String type,Boolean create);

  /**
   * 方法功能：管理会计分析模型调用接口删除汇总数据
   * @param modelNumberOrId  分析模型标识/id
   * @param date 代表需要填充的日期
   * @param type 代表需要删除的表的类型，目前区分出 明细表 和 汇总表
   * @param create
   * @return
   */
  @Deprecated
  public boolean dropTableTask(Long modelNumberOrId, String date, String type,Boolean create);

  /**
   * 方法功能：管理会计分析模型调用接口，生成数据补差任务
   * @param modelNumberOrId 分析模型标识/id
   * @param dateSet 代表需要填充的日期集合
   * @param schemeNumber 分录标识
   * @param schemeNumberSet
   * @return void
   */
  @Deprecated
  public void createComplementTask(Long modelNumberOrId, Set<Long> dateSet, String schemeNumber, Set<Long> schemeNumberSet);

}
