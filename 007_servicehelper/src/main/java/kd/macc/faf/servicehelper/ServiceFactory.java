/*
 * Turns a service interface or name into an implementation instance. A fixed table maps each
 * service's simple name to an implementation class name, and each lookup passes that class name to
 * the platform type container to get or register a singleton instance.
 */
package kd.macc.faf.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

	/**
	 * Keys are simple class names, so the typed lookup works only when the interface's simple name
	 * matches a key exactly, with any package ignored.
	 */
	private static final Map<String, String> serviceMap;

	static {
		serviceMap = new HashMap<>();
		serviceMap.put("FAFIndexCalculateService", "kd.macc.faf.mservice.FAFIndexCalculateServiceImpl");
		serviceMap.put("FAFDimensionService", "kd.macc.faf.mservice.FAFDimensionServiceImpl");
		serviceMap.put("FAFFetchDataScheduleService", "kd.macc.faf.mservice.FAFFetchDataScheduleServiceImpl");
		serviceMap.put("PeriodCtrlService", "kd.macc.faf.mservice.PeriodCtrlServiceImpl");
		serviceMap.put("CheckPeriodUpgradeService", "kd.macc.faf.mservice.CheckPeriodUpgradeService");
		serviceMap.put("TaskManagementService", "kd.macc.faf.mservice.TaskManagementServiceImpl");
		serviceMap.put("DimensionVectorCallbackService", "kd.macc.faf.mservice.DimensionVectorCallbackServiceImpl");
		serviceMap.put("IndexVectorCallbackService", "kd.macc.faf.mservice.IndexVectorCallbackServiceImpl");
		serviceMap.put("FAFDataCheckRuleService", "kd.macc.faf.mservice.FAFDataCheckRuleServiceImpl");
		serviceMap.put("DimensionAdtributorService", "kd.macc.faf.mservice.DimensionAdtributorServiceImpl");
		serviceMap.put("AnalysisModelService", "kd.macc.faf.mservice.AnalysisModelServiceImpl");
	}

	public static <T> T getService(Class<T> clazz) {
		// The cast is unchecked, so a registered class that does not implement clazz fails with
		// ClassCastException where the caller uses the result, not here.
		return (T) getService(clazz.getSimpleName());
	}

	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// An unknown name fails at once with a localized message that names the service and the
		// application.
		if (className == null) {
			throw new RuntimeException(
					String.format(
							ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到。", "ServiceFactory_0",
									"macc-faf-servicehelper", new Object[0]),
					serviceName, "FAFApplication"));
		}

		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
