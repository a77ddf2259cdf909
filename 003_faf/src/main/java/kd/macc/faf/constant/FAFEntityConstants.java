/*
 * Entity and form numbers, as strings, for the analysis objects: systems, models, dimensions,
 * measures, mappings, business rules, execution and adjustment logs, reports, index libraries and
 * third-party industry data, plus some platform entities. Most numbers start with "pa_" or "faf_",
 * which are FAFCommonConstans.PA_APPLICATION and FAF_APPLICATION followed by an underscore. Others
 * start with "bos_", "bd_", "gl_", "ai_", "bcm_" or "epm_". BOS_ASSISTANTDATA_DETAIL and
 * EN_BOS_ASSISTANT_DATA_DETAIL hold the same value, so either name selects the same entity.
 * FAF_DIMENSION_SELECT ("faf_dimselectf7") and FAF_DIMENSIONSELECTF7 ("faf_dimensionselectf7") are
 * different strings, so picking the wrong one addresses a different form. Every member is a static
 * final literal that is copied into callers at compile time. The two @Deprecated members still
 * resolve normally; the annotation only makes the compiler warn where they are used.
 */
package kd.macc.faf.constant;

/**
 * 实体常量类
 */
public class FAFEntityConstants {
    // 分析体系
    public final static String EN_ANASYSTEM_SETTING = "pa_anasystemsetting";
    // 分析配置
    public final static String EN_ANASYSTEM_CONFIG = "pa_anasystemconfig";
    // 多维数据源配置
    public final static String EN_DATASOURCE_CONFIG = "pa_datasourceconfig";
    // 分析模型
    public final static String EN_ANALYSIS_MODEL = "pa_analysismodel";
    // 模型字段选择弹窗
    public final static String EN_FIELDSELECT_POPUP = "pa_fieldselectpopup";
    // 数据源表-分录实体预览模型及其表名
    public final static String EN_PREVIEW_MODEL = "pa_preview_model";

    // 维度
    public final static String EN_DIMENSION = "pa_dimension";
    // 度量
    public final static String EN_MEASURE = "pa_measure";

    /** 映射关系 */
    public final static String EN_MAPPING_RELATIONSHIP = "pa_mappingrelationship";
    /** 映射关系设置 */
    public final static String EN_MAPPING_RELATIONSHIP_SETTING = "pa_anasystemmappingsett";
	/**
	 * 聚合属性
	 */
	public final static String EN_AGGREGATIONATTRIBUTE = "pa_aggregationattribute";
	/**
	 * 辅助资料分录
	 */
	public final static String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

	/**
	 * 权限过滤系统提供的业务规则
	 */
	public final static String EN_PA_BUSINESS_RULE = "pa_businessrule";

	/**
	 * 业务方案
	 */
	public final static String EN_PA_BUSINESSPLAN = "pa_businessplan";
    /**
     * 数据采集
     */
    public final static String EN_PA_TABLECONFIG = "pa_tableconfig";
	/**
	 * 业务执行
	 */
	public final static String EN_PA_BUSINESSEXECUTE = "pa_businessexecute";
	/**
	 * 冲销执行
	 */
	public final static String EN_PA_REVERSALEEXECUTE = "pa_reversalexecute";

	/*
	* 数据采集执行日志
	* */
	public final static String EN_PA_EXECUTIONLOG = "pa_executionlog";

	/*
	业务规则执行日志
	 */
	public final static String EN_PA_RULEEXECLOG = "pa_ruleexeclog";
	//规则执行明细
	public final static String EN_PA_RULEEXECDETAIL = "pa_ruleexecdetail";

	//同步数据方案
	public final static String EN_PA_SYNCDATASCHEMA = "pa_syncdataschema";
	//辅助资料分录
	public final static String EN_BOS_ASSISTANT_DATA_DETAIL = "bos_assistantdata_detail";
	//组织模型
	public final static String EN_BOS_ORG= "bos_org";

	//'同步数据任务执行日志'
	public final static String EN_PA_TASK_LOG="pa_tasklog";

	//'同步数据全量预览'
	public final static String EN_PA_TASK_PREVIEW="pa_taskpreview";

	/**
	 *'凭证'
	 */
	public final static String EN_GL_VOUCHER="gl_voucher";
	/**凭证附属表*/
	public final static String EN_AI_BIZVOUCHER="ai_bizvoucher";
	/**辅助核算类型*/
	public final static String EN_AI_ASSTACTTYPE = "ai_asstacttype";
	/**
	 * Ends in the same "asstacttype" as EN_AI_ASSTACTTYPE but uses the prefix "bd_" instead of
	 * "ai_", so the two are different entity numbers and cannot stand in for each other.
	 */
	public final static String EN_BD_ASSTACTTYPE = "bd_asstacttype";
	
	
	//会计期间
	public final static String EN_BD_PERIOD = "bd_period";
	//分析期间
	public final static String EN_PA_ANALYSISPERIOD = "pa_analysisperiod";
	//分析科目
	public final static String EN_PA_ACCOUNT= "pa_account";


	/**
	 * '调整'
	 */
	public final static String EN_PA_DATA_ADJUST = "pa_dataadjust";
	/**
	 * '调整日志'
	 */
	public final static String EN_PA_ADEXECLOG = "pa_adexeclog";
	//调整日志分录
	public final static String EN_PA_ADEXECDETAIL = "pa_adexecdetail";
	//冲回日志分录
	public final static String EN_PA_OFFEXECDETAIL = "pa_offexecdetail";

	/***
	 * 源模型源表与维度模型源表对应关系
	 */
	@Deprecated
	public final static String SOURCE_MODEL_TABLE_MAPPING = "pa_sourcemodelmapping";

    /**
     * 汇总明细主子表关联字段
     */
    @Deprecated
    public final static String DETAIL_SUMMARY_MAPPING = "pa_detailsummarymapping";

    //按条件取值
	public static final String EN_PA_VALBYCONDITION="pa_valbycondition";
	/**
	 * Declared static final, the reverse of the final static order used by most members here; Java
	 * treats both orders the same, so the constant behaves like the rest.
	 */
	public static final String EN_PA_FORMULA="pa_formula";
	

	/**
	 * 数据抽取
	 */
	public final static String PA_DATAEXTRACTING = "pa_dataextracting";

	/**
	 * 发布
	 */
	public final static String PA_PUBLICATION = "pa_publication";

	/**
	 * 发布管理
	 */
	public final static String PA_PUBLICATIONMANAGEMENT = "pa_publication_management";

	/**
	 * 报表维度
	 */
	public final static String EN_PA_REPORTITEM = "pa_reportitem";

	/**
	 * 报表类型维度
	 */
	public final static  String EN_PA_REPORTITEMTYPE="pa_reportitemtype";

	/**
	 * 报表定义
	 */
	public final static  String EN_PA_REPORTDEFINITION="pa_reportdefinition";

	/**
	 * 动态参数配置表
	 */
	public final static String EN_PA_PARAMTEMPLATE = "pa_paramtemplate";

	/**
	 * 指标库
	 */
	public final static String PA_FASINDEX = "pa_fasindex";

	/**
	 * 维度选择F7
	 */
	public final static String FAF_DIMENSION_SELECT = "faf_dimselectf7";

	/**
	 * 维度选择F7成员
	 */
	public final static String FAF_MEMBER_SELECT="faf_memberselectf7";


	/**
	 * 维度选择F7_new
	 */
	public final static String FAF_DIMENSIONSELECTF7 = "faf_dimensionselectf7";

	/**
	 * 维度选择F7成员_new
	 */
	public final static String FAF_DIMMEMBER="faf_dimmember";
	/**
	 * 资管模型
	 */
	public final static String EN_BCM_MODEL = "bcm_model";

	/**
	 * epm模型
	 */
	public final static String EN_EPM_MODEL = "epm_model";

	/**
	 * 资管-维度
	 */
	public final static String EN_BCM_DIMENSION = "bcm_dimension";

	/**
	 * epm-维度
	 */
	public final static String EN_EPM_DIMENSION = "epm_dimension";

	//bos通用标准F7实体，用以树状结构维度成员的展示
	public final static String EN_BOS_LISTF7 = "bos_listf7";

	/**
	 *EPM维度映射取数
	 */
	public final static String EN_FAF_EPMDIMMAPPING = "faf_epmdimmapping";
	

	/**
	 *EPM度量映射取数
	 */
	public final static String EN_FAF_EPMMEASUREMAPPING = "faf_epmmeasuremapping";

	/**
	 *资管维度映射取数
	 */
	public final static String EN_FAF_CMDIMMAPPING = "faf_cmdimmapping";

	/**
	 *资管度量映射取数
	 */
	public final static String EN_FAF_CMMEASUREMAPPING = "faf_cmmeasuremapping";

	/**
	 * Uses the "gl_" prefix shared with EN_GL_VOUCHER, not "pa_" or "faf_", and it has no name
	 * prefix such as EN_ to signal that.
	 */
	public final static String GL_ASSIST_BD = "gl_assist_bd";

    /**模型升级**/
    public final static String EN_FAF_MODELUPGRADE_RECORD = "faf_modelupgraderecord";
    /**
     * Paired with EN_FAF_MODELUPGRADE_RECORD just above; the two numbers share the stem
     * "faf_modelupgrade" and differ only in "record" against "select".
     */
    public final static String EN_FAF_MODELUPGRADE_SELECT = "faf_modelupgradeselect";

	/**映射上传**/
	public final static String PA_MAPPING_UPLOAD_RESULT="pa_mappinguploadresult";
	/**映射上传错误明细**/
	public final static String PA_MAPPING_UPLOAD_ERROR_DETAIL="pa_mappinguploaderrdetail";

	/**
	 * 任务执行记录
	 */
	public final static String FAF_TASKMANAGEMENT = "faf_taskmanagement";
	/**
	 * 指标函数
	 */
	public final static String FAF_INDEXFUNCTION = "faf_indexfunction";
	/**
	 * 申万行业
	 */
	public final static String FAF_SYWG_INDUSTRY = "faf_sywg_industry";

	/**
	 * 企业产权
	 */
	public final static String FAF_EPE_CLASS = "faf_epe_class";

	/**
	 * 申万宏源指标分类
	 */
	public final static String FAF_SYWG_CLASS = "faf_sywg_class";

	/**
	 * 企业产权指标库
	 */
	public final static String FAF_EPE_DB = "faf_epe_db";

	/**
	 * 申万宏源指标库
	 */
	public final static String FAF_SYWG_DB = "faf_sywg_db";

	/**
	 * 控制台-行业指标映射
	 */
	public final static String FAF_INDUSTRY_MAPPING = "faf_industrymapping";

	/**
	 * 控制台-专用-对标库-指标库
	 */
	public final static String FAF_IN_FINANCE_INDEX = "faf_in_finance_index";

	/**
	 * 上市公司
	 */
	public final static String FAF_LISTED_COMPANY = "faf_listed_company";

	/**
	 * 第三方行业数据接口表分录
	 */
	public final static String FAF_IND_SYNC_DATA = "faf_ind_sync_data";

	/**
	 * 行业数据取数参数
	 */
	public final static String FAF_FETCH_DATA_PARAM = "faf_fetch_data_param";

	/**
	 * 第三方机构指标状态表
	 */
	public final static String FAF_AGENT_INDEX = "faf_agentindex";

	/**
	 * 第三方机构参数
	 */
	public final static String FAF_AGENT_PARAMS = "faf_agentparams";

    /**
     * 第三方机构分析场景
     */
    public final static String FAF_AGENT_ANASCENE = "faf_agent_anascene";


    /**
     * 角色指标库
     */
    public final static String FAF_ROLE_INDEXLIB = "faf_role_indexlib";

	/**
	 * Declared static final like EN_PA_FORMULA. Its value shares the stem "faf_dim_vector_" with
	 * FAF_DIM_VECTOR_SYNLOG below, and only the last word separates the two entities.
	 */
	public static final String FAF_DIM_VECTOR_CONFIG = "faf_dim_vector_config";

	/**
	 * Differs from FAF_DIM_VECTOR_CONFIG only in the final word "synlog", so a typo in that suffix
	 * addresses the other entity.
	 */
	public static final String FAF_DIM_VECTOR_SYNLOG = "faf_dim_vector_synlog";
}
