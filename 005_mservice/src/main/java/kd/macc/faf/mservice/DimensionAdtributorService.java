package kd.macc.faf.mservice;

/**
 * 功能描述：归因分析服务
 *
 */
public interface DimensionAdtributorService {

    /**
     * 方法功能：通过智能体提交归因
     * <br/>
     * @param AgentAnalysisIndexParamsJson
     * @return
     */
    public String analysisAgentIndexGroup(String AgentAnalysisIndexParamsJson);

}
