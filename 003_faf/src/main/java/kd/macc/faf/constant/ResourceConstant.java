package kd.macc.faf.constant;

/**
 * 资源常量
 */
public class ResourceConstant {


	/**
	 * 表单插件
	 */
	public static final String FORM = "macc-faf-formplugin";
	/**
	 * 公共
	 */
	public static final String COMMON = "macc-faf-common";
	/**
	 * 操作实现
	 */
	public static final String OPP = "macc-faf-opplugin";
	/**
	 * 业务逻辑
	 */
	public static final String BUSINESS = "macc-faf-business";
	/**
	 * Rpc接口
	 */
	public static final String MSERVICE = "macc-faf-mservice";
	/**
	 * Rpc接口
	 */
	public static final String MSERVICE_API = "macc-faf-mservice-api";
	/**
	 * 业务-数据库操作
	 */
	public static final String SERVICE_HELPER = "macc-faf-servicehelper";

}
