/*
 * Keys for form controls, fields, entries, buttons, callbacks, caches and page parameters, used to
 * look up UI elements and their values by exact, case-sensitive string. Some values are dotted
 * paths, such as "analysismodel.name" or "entryentity.subentryentity.value", that reach a property
 * through a reference or a nested entry; the dot is the same as
 * FAFCommonConstans.PROPERTYSEPARATOR. Several names share one value: FIELD_PERIOD and KEY_PERIOD
 * hold "period", FIELD_TEXTFIELD and KEY_TEXTFIELD hold "textfield", FIELD_SYSTEM and SYSTEM hold
 * "system", FIELD_DIMENSION and DIMENSION hold "dimension", and FIELD_DATASOURCE and
 * KEY_DATASOURCE hold "datasource". Code that compares by value cannot tell these pairs apart. All
 * members are static final literals copied into callers at compile time.
 */
package kd.macc.faf.constant;

/**
 * Declares no constructor and no instance fields, so the implicit public constructor yields an
 * object with no state; every key is read statically.
 */
public class FAFUIConstants {
    //分析模型
    public final static String FIELD_MODEL = "model";
    /**
     * "analysismodel" has no underscore, unlike FIELD_ANALYSIS_MODEL ("analysis_model"), so the
     * two keys address different fields.
     */
    public final static String FIELD_ANALYSISMODEL = "analysismodel";

    //分析体系
    public final static String FIELD_BIZAPP = "bizapp";

    //多维数据源
    public final static String FIELD_DATASOURCE = "datasource";

    //服务分录实体
    public final static String ENTRY_DIMENSIONMAP = "dimensionmapentry";
    /**
     * Entry key paired with ENTRY_DIMENSIONMAP; the measure and dimension entries are separate
     * keys even though only the first word differs.
     */
    public final static String ENTRY_MEASUREMAP = "measuremapentry";


    //维度
    public final static String FIELD_DIMENSION = "dimension";
    /**
     * The display-name key below is this value with "name" appended and no separator:
     * "dimensionfield" + "name" = "dimensionfieldname".
     */
    public final static String FIELD_DIMENSIONFIELD = "dimensionfield";
    public final static String FIELD_DIMENSIONFIELD_NAME = "dimensionfieldname";
    /**
     * Prefixing this value with FAFCommonConstans.KEY_PREFIX_PA gives "pa_" +
     * "mappingrelationship" = "pa_mappingrelationship", the value of
     * FAFEntityConstants.EN_MAPPING_RELATIONSHIP.
     */
    public final static String FIELD_MAPPINGRELATIONSHIP = "mappingrelationship";
    public final static String FIELD_MEASUREFIELD = "measurefield";
    /**
     * Follows the same pattern as the dimension field: FIELD_DIMDEFAULTVALUENAME is
     * "dimdefaultvalue" + "name".
     */
    public final static String FIELD_DIMDEFAULTVALUE = "dimdefaultvalue";
    public final static String FIELD_DIMDEFAULTVALUENAME = "dimdefaultvaluename";
    /**
     * Measure default has no matching name key here, unlike FIELD_DIMDEFAULTVALUE, which has one.
     */
    public final static String FIELD_MEASUREDEFAULTVALUE = "measuredefaultvalue"; ;

    //对应值
    public final static String FIELD_CONDITIONDESC = "conditiondesc"; ;
    /**
     * The value ends in "_tag" while the constant name does not, so a key built from the name
     * alone would miss this field.
     */
    public final static String FIELD_CONDITION = "condition_tag";

    //选择类型
    public final static String FIELD_SELECTTYPE = "selecttype";
    /**
     * A separate key from FIELD_SELECTTYPE ("selecttype"); the dimension variant carries the
     * "dimension" prefix.
     */
    public final static String FIELD_DIMENSION_SELECTTYPE = "dimensionselecttype";

    //度量字段
    public final static String FIELD_DIM_MEASUREFIELD = "dimmeasurefield";



    /**
     * Uses an underscore ("datasource_type"), while FIELD_DATASOURCE is "datasource" without one.
     */
    public final static String FIELD_DATASOURCE_TYPE = "datasource_type";
    /**
     * "entity_number" uses an underscore; no other key shown here spells entity number that way.
     */
    public final static String FIELD_ENTITY_NUMBER = "entity_number";
    //过滤条件
    public final static String KEY_FILTERGRID = "filtergridap";

    //分析范围
    public final static String FIELD_MODULERANGE = "modulerange";

    //高级设置
    public final static String FIELD_DIM_ADVCONTOOL = "dim_advcontool";
    /**
     * Paired with FIELD_DIM_ADVCONTOOL; the two differ only in the leading "measure_" versus
     * "dim_".
     */
    public final static String FIELD_MEASURE_ADVCONTOOL = "measure_advcontool";

    /**
     * "field_name" with an underscore differs from FIELD_FIELDNAME ("fieldname"), so the two
     * constants are not interchangeable.
     */
    public final static String FIELD_FIELD_NAME = "field_name";
    /**
     * Name-side partner of FIELD_MEASURE_FIELDNUMBER ("measure_fieldnumber"); the two differ only
     * in the last word.
     */
    public final static String FIELD_MEASURE_FIELDNAME = "measure_fieldname";

    //多维数据集
    public final static String FIELD_DIM_MULBASE = "dim_mulbase";
    /**
     * Paired with FIELD_DIM_MULBASE; the values differ only in the "measure_" and "dim_" prefixes.
     */
    public final static String FIELD_MEASURE_MULBASE = "measure_mulbase";

    //按钮
    public final static String BUTTON_ADD_DIM = "add_dim";
    /**
     * Button key paired with BUTTON_ADD_DIM ("add_dim").
     */
    public final static String BUTTON_ADD_MEASURE = "add_measure";

    //维度和度量分录
    public final static String FIELD_DIMENSION_ENTRY = "dimension_entry";
    /**
     * Paired with FIELD_DIMENSION_ENTRY; the entries differ only in the leading word.
     */
    public final static String FIELD_MEASURE_ENTRY = "measure_entry";

    /**
     * Differs from FIELD_FIELDNUMBER ("fieldnumber") by its underscores and the trailing "_tag".
     */
    public final static String FIELD_FIELD_NUMBER_TAG = "field_number_tag";
    //基础字段key
    public final static String FIELD_MEASURE_FIELDNUMBER = "measure_fieldnumber";

    // 维度字段选择弹出页使用的参数标记
    public static final String CALLBACK_DIM_FIELDSELECT_POPUP = "dim_fieldselect_popup_callback";
    /**
     * Mixed-case value "had_selectField"; string lookups are case-sensitive, so "had_selectfield"
     * would not find it.
     */
    public static final String PARAM_HAD_SELECTFIELD = "had_selectField";
    /**
     * Unlike the key above, this parameter key is all lower case, so the two keys in this group
     * follow different spellings.
     */
    public static final String PARAM_AVAILABLE_FIELD = "param_available_field";
    /**
     * 按钮标识key
     * 预览模型
     */
    public final static String BUTTON_PREVIEW_MODEL = "preview_model";
    /**
     * 按钮标识key
     *  创建表
     */
    public final static String BUTTON_CREATE_TABLE = "create_table";
    /**
     * 按钮标识key
     *  删除表
     */
    public final static String BUTTON_DROP_TABLE = "drop_table";
    /**
     * 按钮标识key
     * 查询数据
     */
    public final static String BUTTON_VIEWDATA = "viewdata";

    /**
     * 表编码
     */
    public final static String KEY_TABLENUMBER = "tablenumber";

    /**
     * 表编码(参照数据库)
     */
    public final static String KEY_TABLENUMBERCK = "tablenumberck";

    /**
     * 表名
     */
    public final static String KEY_TABLENAME = "tablename";

    /**
     * 标记
     */
    public final static String FIELD_MARKS = "marks";

    /**
     * 度量key
     */
    public final static String  FIELD_MEASURE = "measure";

    /**
     * 精度key
     */
    public final static String  FIELD_MEASURE_PRECISION = "precision";

    /**
     * 分析体系key
     */
    public final static String FIELD_ANALYSIS_SYSTEM = "analysis_system";

    /**
     * 建表 回调标识
     */
    public final static String CALLBACK_CREATE_TABLE = "callback_create_table";

    /**
     * 模型id
     */
    public final static String KEY_ANALYSISMODEL_ID = "analysisModel_id";

    /**
     * 必要维度
     */
    public final static String KEY_NECESSITY_DIM = "necessity_dim";



    /**
     * 账样表
     */
    public final static String KEY_ACCOUNTTABLE = "accounttable";

    /**
     * 导入数据
     */
    public final static String KEY_IMPORTDATA = "importdata";
    // 分组字段搜索栏key
    public final static String FIELD_SEARCHAP = "searchap";
    // 分组字段分录key
    public final static String FIELD_FIELD_ENTRY ="field_entry";

    /**
     * 字段选择视图缓存key
     */
    public final static String CACHE_SELECTFIELDS = "selectFields";

    // 预览模型明细分录
    public final static String FIELD_PREVIEW_ENTRY = "preview_entry";

    /**
     * 文本字段标识
     */
    public final static String FIELD_TEXTFIELD = "textfield";

    /**
     * 汇总表id
     */
    public final static String FIELD_SUMMARYID = "summaryid";

    /**
     * 数据集id
     */
    public final static String FIELD_DETAILID = "detailid";
    /**
     * 明细数据id集合
     */
    public final static String FIELD_DETAILIDS = "detailids";

    /**
     * 任务id缓存key
     */
    public final static String CACHE_SYNC_TASKID = "syncTaskId";

    /**
     * 任务明细统计信息
     */
    public final static String FIELD_STATUSINFO = "statusinfo";

    /**
     * 执行情况
     */
    public final static String FIELD_EXECUTIONINFO = "executioninfo";



    /**
     * 取消
     */
    public final static String KEY_CANCEL = "cancel";

    /**
     * 成功个数
     */
    public final static String KEY_SUCCESSCOUT = "successcout";

    /**
     * 失败个数
     */
    public final static String KEY_FAILCOUNT = "failcount";

    /**
     * 维度可取值来源
     */

    public final static String FIELD_SYSTEM = "system";


    /**
     * 维度-维度的维度属性
     */
    public final static String FIELD_DIMENSIONTYPE = "dimensiontype";

    /**
     * 维度-维度的维度来源
     */
    public final static String FIELD_DIMENSIONSOURCE = "dimensionsource";

    /**
     *  预制表 是否系统预置
     */
    public final static String IS_DEFAULT_PRESET = "isdefault";

    /**
     * 度量-辅助资料来源
     */
    public final static String FIELD_ASSISTANTSOURCE = "assistantsource";

    /**
     * 量纲
     */
    public final static String FIELD_SHOWNAME = "showname";
    /**
     * 量纲-编码
     */
    public final static String FIELD_SHOWNUMBER = "shownumber";

    /**
     * 数值范围
     */
    public final static String FIELD_DATARANGE = "datarange";

    /**
     * 量纲-数据类型
     */
    public final static String FIELD_SHOWDATATYPE = "showdatatype";

    /**
     * 字段名称
     */
    public final static String FIELD_FIELDNAME = "fieldname";

    /**
     * 字段编码
     */
    public final static String FIELD_FIELDNUMBER= "fieldnumber";

    /**
     * 多维数据类型
     */
    public final static String FIELD_DATATYPE= "datatype";

    /**
     *  明细执行日志id
     */
    public final static String FIELD_SUBEXECLOGID= "subexeclogid";

    /**
     * 字段集
     */
    public final static String FIELDSETPANELAP = "fieldsetpanelap";

    /**
     * 度量类型
     */
    public final static String FIELD_MEASURETYPE = "measuretype";

    /**
     * 情景类型
     */
    public final static String FIELD_SITUATIONTYPE = "situationtype";

    /**
     * 度量--数据聚合方式
     */
    public final static String FIELD_AGGREGATIONTYPE = "aggregationtype";


    /**
     * Attribute key; FIELD_DIMENSIONATTRNB below is this value with "nb" appended.
     */
    public final static String FIELD_DIMENSIONATTR = "dimensionattr";
    /**
     * "dimensionattr" + "nb"; a prefix test on FIELD_DIMENSIONATTR would also match this key.
     */
    public final static String FIELD_DIMENSIONATTRNB = "dimensionattrnb";


    //分析模型执行
    public final static String ENTRY_ENTITY = "entryentity";
    /**
     * Dotted path through the "analysismodel" reference. ANALYSIS_MODEL_NAME uses
     * "analysis_model.name", so the two reach different fields.
     */
    public final static String FIELD_ANALYSISMODELNAME = "analysismodel.name";
    /**
     * Plain key with no entry prefix, even though it sits with the ENTRY_ENTITY keys.
     */
    public final static String FIELD_PERIODTYPE = "periodtype";

    //关闭回调事件
    public final static String CLOSE_CALLBACK_EXECUTE = "closeCallbackExecute";

    /**
     * 字段类型
     */
    public final static String FIELD_TYPEFIELD =  "typefield";

    /**
     * tips sender 缓存key
     */
    public final static String CACHE_KEY_TIPS_SENDER = "tips_sender";

    /**
     * 分析模型字段
     */
    public final static String FIELD_ANALYSIS_MODEL = "analysis_model";
    /**
     * Holds "org_field", not "org"; KEY_ORG is the constant that holds "org".
     */
    public final static String FIELD_ORG = "org_field";
    /**
     * Underscore spelling "business_plan"; the entity number FAFEntityConstants.EN_PA_BUSINESSPLAN
     * is "pa_businessplan", without an underscore between the words.
     */
    public final static String FIELD_BUSINESS_PLAN = "business_plan";
    /**
     * Same pattern as the plan key: "business_rule" here against the entity number
     * "pa_businessrule".
     */
    public final static String FIELD_BUSINESS_RULE = "business_rule";
    /**
     * The constant name ends in ID, but the value ends in "pk" ("execution_logpk"); callers must
     * use the value as written.
     */
    public final static String FIELD_EXECUTION_LOG_ID = "execution_logpk";
    /**
     * Name ends in ID while the value is "rule_pk"; the same ID-to-"pk" pattern holds for each key
     * from here through FIELD_AD_EXECUTION_LOG_ID.
     */
    public final static String FIELD_RULE_ID = "rule_pk";
    /**
     * "rule_execution_logpk" begins with "rule_", so it differs from FIELD_EXECUTION_LOG_ID.
     */
    public final static String FIELD_RULE_EXECUTION_LOG_ID = "rule_execution_logpk";
    /**
     * Source side of the source and target pair; only "source" and "target" tell the two keys
     * apart.
     */
    public final static String FIELD_SOURCE_ID = "source_pk";
    /**
     * Target partner of FIELD_SOURCE_ID.
     */
    public final static String FIELD_TARGET_ID = "target_pk";
    /**
     * Carries the "ad_" prefix, so it is distinct from the other two execution-log keys.
     */
    public final static String FIELD_AD_EXECUTION_LOG_ID = "ad_execution_logpk";


    /**
     * Dotted path built on FIELD_ANALYSIS_MODEL: "analysis_model" + "." + "name".
     */
    public final static String ANALYSIS_MODEL_NAME = "analysis_model.name";
    /**
     * The same reference as the line above, followed by "." + "id".
     */
    public final static String ANALYSIS_MODEL_ID = "analysis_model.id";
    /**
     * Same value as KEY_PERIOD, so the two names cannot be told apart by value.
     */
    public final static String FIELD_PERIOD = "period";

	//列表控件
	public final static  String KEY_BILLLISTAP="billlistap";

	//数据同步任务实体名称
	public final static  String KEY_DATASYNCTASK = "datasynctask";
	//进度条
	public final static String KEY_PROGRESSBARAP = "progressbarap";
	//进度条容器
	public final static String KEY_TOOLBARAP = "toolbarap";
	//进度条状态标签
	public final static String KEY_STATICSTATUS_INFO_TAG = "staticstatus_info_tag";
	//任务执行进度
	public final static String KEY_SYNCTASKPROGRESS = "synctaskprogress";
	//未获取
	public final static String KEY_UNFETCH = "unfetch";
	//完成度
	public final static String KEY_COMPLETEPERCENT = "completepercent";
	//%
	public final static String KEY_PERCENTCHAR = "percentchar";
	//执行情况
	public final static String KEY_EXECUTIONINFO = "info";
	//执行时间
	public final static String KEY_EXECUTIONTIME = "executiontime";
	//终止
	public final static String BUT_TERMINATE_TASK  = "terminate_task";
	//创建人
	public final static String KEY_CREATOR = "creator";
	//创建时间
	public final static String KEY_CREATETIME="createtime";
	//同步状态
	public final static String KEY_SYNC_STATUS = "status";
	//任务类型
	public final static String KEY_TASKTYPE = "tasktype";
	//同步数据方案
	public final static String KEY_SYNCDATASCHEME = "syncdatascheme";
	//同步数据方案名称
	public final static String KEY_SYNCSCHEMENAME = "syncschemename";
	//同步数据方案
	public final static String KEY_SYNCSCHEME = "syncscheme";
	//多维数据源
	public final static String KEY_DATASOURCE = "datasource";
	//账簿
	public final static String KEY_INSTANCE = "instance";
	//提示消息
	public final static String KEY_MSG_TAG = "msg_tag";
	//任务产生的唯一标识
	public final static String KEY_TASKOPERATETOKEN = "taskoperatetoken";

	//更新时间
	public final static String KEY_UPDATETIME="updatetime";
	//调整json
	public final static String KEY_ADJUSTJSON_TAG = "adjustjson_tag";
	//组织
	public final static String KEY_ORG = "org";
	//期间
	public final static String KEY_PERIOD = "period";
    //预览数据
    public final static String KEY_FETCH_DATA="fetch_data";
    //文本类型数值列(ck配置)
    public final static String KEY_TEXTFIELD="textfield";


	//预览模块, 数据预览分录
	public final static String KEY_VALUE = "entryentity.subentryentity.value";
	/**
	 * Nested path of the form entry.subentry.property, with the same depth as KEY_VALUE.
	 */
	public final static String KEY_FLEXFIELD = "entryentity.subentryentity.flexfield";
	/**
	 * Its first segment equals ENTRY_ENTITY ("entryentity"), so "entryentity.id" is that entry's
	 * id property.
	 */
	public final static String KEY_ENTRYENTITYID = "entryentity.id";
	/**
	 * Uses the entry key "entries", not "entryentity", so it addresses a different entry than
	 * KEY_ENTRYENTITYID.
	 */
	public final static String KEY_ENTRYID = "entries.id";

    //发布按钮
    public final static String KEY_BAR_PUBLISH = "formpublish";

	//行维度分录
	public static final String KEY_ROWENTRY = "rowentry";
	//报表维度分隔
	public static final String KEY_REPORTITEM="reportitem";
	//增加行按钮
	public static final String KEY_ADDROW="addrow";
	//列维度分录
	public static final String KEY_COLUMNENTRY = "columnentry";
	//维度名称
	public static final String KEY_MEMBERNAME = "membername";
	//维度名称编码
	public static final String KEY_MEMBERNAMEENCODE = "membernameencode";
	//维度编码
	public static final String KEY_MEMBERNUMBER = "membernumber";
	//维度ID
	public static final String KEY_MEMBERID = "memberid";
	//配置列详情按钮
	public static final String KEY_CONFIGBTN = "configbtn";
	//增加列按钮
	public static final String KEY_ADDROW1 = "addrow1";
	//度量分录
	public static final String KEY_MEASUREENTRY = "measureentry";

	//分析模型
	public static final String COMBOITEM_MODEL = "modelComboItem";
	/**
	 * camelCase value "pageType"; it must be matched with the same case.
	 */
	public static final String PAGETYPE = "pageType";
	/**
	 * camelCase value "paramNumber"; a lowercase lookup would not match.
	 */
	public static final String PARAMNUMBER = "paramNumber";
	//自定义元数据属性信息--依赖于
	public final static String CUSTOM_DEPEND_ON = "customDependOn";
	//自定义元数据属性信息--回显
	public final static String CUSTOM_ECHO = "customEcho";

    //参数配置
    public final static String PARAMSRC_TAG = "paramsrc_tag";

	//分析维度导入
	public static final String PARAMSETTING_BCM = "bcmParamSource";
	/**
	 * Import source key; it shares no spelling with IMPORT_FROM_BCM or IMPORT_FROM_EPM.
	 */
	public static final String IMPORT_FROM_ASSTACT = "importdatafromasstact";
	/**
	 * "bcm" followed by "_" is the prefix of FAFEntityConstants.EN_BCM_MODEL, for example "bcm" +
	 * "_" + "model" = "bcm_model".
	 */
	public static final String IMPORT_FROM_BCM = "bcm";
	/**
	 * In the same way, "epm" + "_" + "model" gives FAFEntityConstants.EN_EPM_MODEL.
	 */
	public static final String IMPORT_FROM_EPM = "epm";


	//来源方系统
	public static final String SYSTEM_IMPORT = "systemimport";
	/**
	 * Same value as FIELD_SYSTEM ("system").
	 */
	public static final String SYSTEM="system";
	/**
	 * Id and number keys formed as "system" + "id" and "system" + "number", with no separator.
	 */
	public static final String SYSTEM_ID = "systemid";
	/**
	 * Number counterpart of SYSTEM_ID, with no separator.
	 */
	public static final String SYSTEM_NUMBER="systemnumber";

	/**
	 * The dimension keys from here through DIM_ID use "dim" + suffix with no separator.
	 */
	public static final String DIM_NUMBER="dimnumber";
	/**
	 * Display-name counterpart of DIM_NUMBER.
	 */
	public static final String DIM_NAME="dimname";
	/**
	 * Id counterpart of DIM_NUMBER and DIM_NAME.
	 */
	public static final String DIM_ID="dimid";
	/**
	 * Same value as FIELD_DIMENSION, so either constant reads the same key.
	 */
	public static final String DIMENSION="dimension";

	/**
	 * FAFEntityConstants.FAF_DIMMEMBER is this value with "faf_" in front: "faf_" + "dimmember".
	 */
	public static final String DIM_MEMBER = "dimmember";
	/**
	 * "member" + "json" with no separator.
	 */
	public static final String MEMBERJSON = "memberjson";
	/**
	 * Same value as FAFCommonConstans.KEY_BTNOK ("btnok").
	 */
	public static final String BTN_OK = "btnok";

	/**
	 * Paired with MEMBER_SYSTEM; the two share the "_system" suffix.
	 */
	public static final String DIMENSION_SYSTEM = "dimension_system";
	/**
	 * Member-side partner of DIMENSION_SYSTEM.
	 */
	public static final String MEMBER_SYSTEM = "member_system";

	/**
	 * A separate key from SYSTEM and FIELD_SYSTEM ("system").
	 */
	public static final String SYSTEMSOURCE = "systemsource";

	/**
	 * Ends in "ap" like other control keys such as KEY_FILTERGRID ("filtergridap").
	 */
	public static final String ADVCONAP = "advconap";


	//epm分录字段
	public static final String EPMMODEL = "epmmodel";
	/**
	 * EPM entry keys from here on start with "epm" and have no separator: "epm" + "dimension".
	 */
	public static final String EPMDIMENSION = "epmdimension";
	/**
	 * "epmdim" + "number".
	 */
	public static final String EPMDIMNUMBER = "epmdimnumber";
	/**
	 * "epmdim" + "name".
	 */
	public static final String EPMDIMNAME = "epmdimname";
	/**
	 * Lacks the "epm" prefix used by the other keys in this group.
	 */
	public static final String MEMBERMODEL = "membermodel";

	//资管分录字段
	public static final String  CMMODEL = "cmmodel";
	/**
	 * The capital-management entry keys mirror the EPM ones with "cm" in place of "epm", for
	 * example "cm" + "dimension".
	 */
	public static final String  CMDIMENSION="cmdimension";
	/**
	 * Counterpart of EPMDIMNUMBER: "cmdim" + "number".
	 */
	public static final String  CMDIMNUMBER="cmdimnumber";
	/**
	 * Counterpart of EPMDIMNAME: "cmdim" + "name".
	 */
	public static final String  CMDIMNAME="cmdimname";

	//维度大分录
	public static final String DIMENSION_ENTRYENTITY = "dimensionentryentity";
}
