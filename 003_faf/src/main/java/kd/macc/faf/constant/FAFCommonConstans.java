/*
 * Shared constants for the analysis apps: database route keys, application numbers, business app
 * and unit ids, entity property keys, column names of the analysis tables, key prefixes and
 * suffixes, separators, dimension numbers and a drill limit. Almost every member is a compile-time
 * constant, so its literal is copied into each calling class, and callers must be recompiled after
 * a value changes. FAF_APP_CACHE_KEY is the exception: it is computed from
 * IDataCacheModule.FAF.name() when the class initializes. DB_KEY_CK is built by concatenation, so
 * "fias" + ".ck" gives "fias.ck".
 */
package kd.macc.faf.constant;

import kd.macc.faf.cache.IDataCacheModule;

/**
 * Holds only static members and declares no constructor, so the compiler supplies a public
 * no-argument one; an instance would carry no state.
 */
public class FAFCommonConstans {
	/**
	 * 多维智能分析数据库
	 */
	public static final String DB_KEY = "fias";
	/**
	 * 分析系统参照数据库
	 */
	public static final String DB_KEY_CK = DB_KEY + ".ck";
	/**
	 * 多维智能分析应用号
	 */
	public final static String PA_APPLICATION = "pa";
	/**
	 * 财务分析应用号
	 */
	public final static String FAF_APPLICATION = "faf";
	/**
	 * 多维智能分析业务应用
	 */
	public final static String PA_BIZAPPID = "RPHRHCNZ0Z2";
	/**
	 * 多维智能分析业务单元
	 */
	public final static String PA_BIZUNITID = "2A=FHWYEOC9I";
	/**
	 * 财务分析业务应用
	 */
	public final static String FAF_BIZAPPID = "2UK0B8T0A=WJ";
	/**
	 * 财务分析业务单元
	 */
	public final static String FAF_BIZUNITID = "2XF5B1YXIBCY";

	/**
	 * 财务分析应用缓存key
	 */
	public final static String FAF_APP_CACHE_KEY = IDataCacheModule.FAF.name();

	/********************************************** entity key ****************************************/
	public final static String KEY_ID = "id";
	public final static String KEY_NAME = "name";
	public final static String KEY_NUMBER = "number";
	public final static String KEY_BILLNO = "billno";
	public final static String KEY_GROUP = "group";
	public final static String KEY_STATUS = "status";
	/**
	 * Holds the same string as FAFUIConstants.KEY_CREATOR, so either name reads the same property.
	 */
	public final static String KEY_CREATOR = "creator";
	public final static String KEY_ENABLE = "enable";
	/**
	 * Holds the same value as FAFUIConstants.KEY_CREATETIME; KEY_CREATESTAMP below is a separate
	 * key and is not interchangeable with it.
	 */
	public final static String KEY_CREATETIME = "createtime";
	public final static String KEY_CREATESTAMP = "createstamp";
	/**
	 * Property keys are compared as exact, case-sensitive strings, and this is the only key in
	 * this group with an upper-case letter, so "entityname" would not match it.
	 */
	public final static String KEY_ENTITYNAME = "entityName";
	public final static String KEY_FS_BASEINFO = "fs_baseinfo";
	/**
	 * Holds the same string as FAFEntityConstants.EN_BD_PERIOD, so the two names refer to one
	 * entity number.
	 */
	public final static String KEY_BD_PERIOD = "bd_period";
	/**
	 * Holds the same value as FAFUIConstants.KEY_PROGRESSBARAP, even though this name drops the
	 * trailing "AP".
	 */
	public final static String KEY_PROGRESSBAR = "progressbarap";


	public final static String KEY_IMAGEAP = "imageap";
	public final static String KEY_SAVE = "save";
	/**
	 * Holds the same value as FAFUIConstants.BTN_OK, so either constant matches the same button
	 * key.
	 */
	public final static String KEY_BTNOK = "btnok";
	public final static String KEY_REFRESH = "refresh";
	public final static String KEY_TBMAIN = "tbmain";



	/********************************************** opera key ****************************************/
	public final static String OPERATE_DELETE = "delete";

	/********************************************** pa 列字段 key ****************************************/
	/**
	 * 数据操作状态
	 */
	public final static String COLUMN_OPERATIONSTATUS = "operationstatus";
	/**
	 * 数据状态
	 */
	public final static String COLUMN_DATASTATUS = "datastatus";
	/**
	 * 表删除标志列
	 */
	public final static String COLUMN_DEL = "del";
	/**
	 * 归集状态列
	 */
	public final static String COLUMN_COLLECTSTATUS = "collectstatus";
	/**
	 * 情景列
	 */
	public final static String COLUMN_SITUATIONTYPE = "situationtype";
	/**
	 * 红/蓝列
	 */
	public final static String COLUMN_OFFSTATUS = "offstatus";
	/**
	 * 导入批次
	 */
	public final static String COLUMN_IMPORTBATCH = "importbatch";
	/**
	 * 表主键列
	 */
	public final static String COLUMN_SUMMARYID = "summaryid";
	/**
	 * 源表号
	 */
	public final static String COLUMN_SOURCEFORMID = "sourceformid";
	/**
	 * 单据中表内id
	 */
	public final static String COLUMN_SOURCEBILLID = "sourcebillid";
	/**
	 * 上级执行日志id
	 */
	public final static String COLUMN_EXECLOGID = "execlogid";
	/**
	 * 明细执行日志ID
	 */
	public final static String COLUMN_SUBEXECLOGID = "subexeclogid";
	/**
	 * 上级调整单id
	 */
	public final static String COLUMN_EXECPARENTBILLID = "execparentbillid";
	/**
	 * 版本控制列
	 */
	public final static String COLUMN_VERSION = "version";
	/**
	 * 维度hash
	 */
	public final static String COLUMN_DIMHASH = "dimhash";

	/********************************************** pa 其他 key ****************************************/
	/**
	 * 表权限过滤器标记
	 */
	public static final String MARK_PASS = "_markpass";
	/**
	 * Its value begins with the value of MARK_PASS, so a prefix test such as startsWith(MARK_PASS)
	 * also accepts "_markpass_tag". Exact equality is needed to tell the two marks apart.
	 */
	public static final String MARK_PASS_TAG = "_markpass_tag";
	/**
	 * 多维智能key前缀
	 */
	public final static String KEY_PREFIX_PA = "pa_";
	/**
	 * 多维智能缓存key前缀
	 */
	public final static String KEY_PREFIX_PA_CACHE = "FAF|";
	/**
	 * 分析表名前缀
	 */
	public final static String KEY_PREFIX_TABLE = "t_";
	/**
	 * 明细后缀
	 */
	public final static String KEY_SUFFIX_DETAIL = "_d";
	/**
	 * 分隔符
	 */
	public final static String SEPARATOR = ",";
	/**
	 * 属性分隔符
	 */
	public final static String PROPERTYSEPARATOR = ".";
	/**
	 * 辅助维度类型和编码分隔符
	 */
	public final static String ASSTACTSEPARATOR = "_";
	/**
	 * 会计科目维度
	 */
	public static final String DIM_ACCOUNT = "Account";
	/**
	 * 公司维度
	 */
	public static final String DIM_ENTITY = "Entity";
	/**
	 * 年度维度
	 */
	public static final String DIM_YEAR = "Year";
	/**
	 * 期间维度
	 */
	public static final String DIM_PERIOD = "Period";
	/**
	 * 预算期间维度
	 */
	public static final String DIM_BUDGETPERIOD = "BudgetPeriod";
	/**
	 * 钻取时，每个计算项下最多能承载的钻取对象
	 */
	public final static int OLAP_LIMITCOUNT = 100000;
	/**
	 * 钻取后缀
	 */
	public final static String DRILLSUFFIX = "_ali_drisuf";
}
