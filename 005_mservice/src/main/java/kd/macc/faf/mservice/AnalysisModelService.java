package kd.macc.faf.mservice;

/**
 * 维度下钻接口，每次迭代分析使用
 */
public interface AnalysisModelService {
	
	/**
	 * 方法功能：获取分析模型计算汇总数据
	 * <br/>
	 * @param jsonString {class:[],params:{}}
	 * @return [{}]
	 * @ps class：{modelId:1,schemeid:1,formula:'',dimensionGroup:[],children:[]}
	 * params:{}表示全路径，扣除env和modellistid;
	 * children表示下钻的父节点；
	 */
	public String querySummaryData(String jsonString);

}
