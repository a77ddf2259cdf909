package kd.macc.faf.mservice;

import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * 创建核对规则计算任务
 *
 */
public interface FAFDataCheckRuleService {

    /**
     *
     * @param param {"checkRuleFID":1113014116375367680,"modelID":1101196138444532736,"executer":100000,"close":false}
     * @return
     */
    ErrorCode createDataCheckRuleTask(Map<String, Object> param);
}
