package kd.macc.faf.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.result.ServiceResult;

/**
 * 期间管控服务
 */
public interface PeriodCtrlService {

    /**
     * 方法功能：开放期间
     * <br/>
     * @param periodid
     * @return
     */
    public ServiceResult<Boolean> openPeriod(long periodid);

    /**
     * 方法功能：关闭期间
     * <br/>
     * @param periodid
     * @return
     */
    public ServiceResult<Boolean> closePeriod(long periodid);

    /**
     * 方法功能：判断管理会计校验是否可继续执行
     * <br/>
     * @param indexPage
     * @param indexPageId
     * @param scheduledId
     * @return
     */
    public ServiceResult<Boolean> checkSingle(long indexPage,long indexPageId,long scheduledId);

    /**
     * 方法功能：校验某个模型的方案和期间是否全部打开
     * <br/>
     * @param indexPage
     * @param indexPageId
     * @param scheduledId
     * @return
     */
    public ServiceResult<Object> batchCheckPeriod(long indexPage, List<Long> indexPageId, List<Long> scheduledId);

    /**
     * 方法功能：批量校验模型方案期间是否正常开启
     * <br/>
     * @param indexPage
     * @param params
     *        参数类型：[
     *               {"indexPageId":1101196138444532736,"scheduledId":1234556},
     *               {"indexPageIdOrCode":"442116149085495296","scheduledId":1234556}，
     *               {"indexPageIdOrCode":"442116149085495296","scheduledIdOrCode":"description"}
     *           ]
     * @return
     */
    public ServiceResult<Object> batchCheckPeriodByPair(long indexPage, List<Map<Long,Long>> params);

    /**
     * 方法功能：批量校验模型方案期间是否正常开启
     * <br/>
     * @param indexPage
     * @param params
     *        参数类型：[
     *               {"indexPageId":1101196138444532736,"scheduledId":1234556},
     *               {"indexPageIdOrCode":442116149085495296,"scheduledId":1234556}，
     *               {"indexPageIdOrCode":442116149085495296,"scheduledIdOrCode":"description"}
     *           ]
     * @param isthrow true 校验不通过，抛出异常 false 不通过，不抛异常，返回校验不通过结果
     * @return
     */
    public ServiceResult<Object> batchCheckPeriodByPair(long indexPage, List<Map<Long,Long>> params, boolean isthrow);

    /**
     * 方法功能：创建管控记录
     * <br/>
     * @param indexPage
     * @param indexPageId
     * @param scheduledId
     * @param ctrltype
     * @param fid
     * @return
     * @ps ctrltype:1:不可计算有效期间、2:不可计算系统期间、3：不可计算无效期间、4：不可归档、5：不可新增录入数据、6：不可变更录入数据、7：不可计算规则输出期间
     */
    public ServiceResult<Object> createCtrlRecord(long indexPage,long indexPageId,long scheduledId,long ctrltype,String fid);



    /**
     * 方法功能：批量创建管控记录
     * <br/>
     * @param indexPage
     * @param type
     * @param params
     * @param fid
     * @return
     * @ps type:参照createCtrlRecord
     */
    public ServiceResult<Object[]> batchCreateCtrlRecord(long indexPage, long type, List<Map<Long, Long>> params, String fid);

    /**
     * 方法功能：批量创建管控记录
     * <br/>
     * @param indexPage
     * @param type
     * @param indexPageIds
     * @param scheduledIds
     * @param fid
     * @return
     * @ps type:1:不可计算有效期间、2:不可计算系统期间、3：不可计算无效期间、4：不可归档、5：不可新增录入数据、6：不可变更录入数据、7：不可计算规则输出期间
     */
    public ServiceResult<Object[]> batchCreateCtrlRecord(long indexPage, long type, List<Long> indexPageIds, List<Long> scheduledIds, String fid);



}
