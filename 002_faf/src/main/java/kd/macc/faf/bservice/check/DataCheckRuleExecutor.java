package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.bservice.BusinessDynamicFactory;

/**
 * 数据校验规则执行器：按组织、期间、规则生成一批校验报告并逐个执行
 */
public class DataCheckRuleExecutor {
	private static final Log logger = LogFactory.getLog(DataCheckRuleExecutor.class);
	private final DataCheckRuleExecParams params;

	private DataCheckRuleExecutor(DataCheckRuleExecParams params) {
		this.params = params;
	}

	public static DataCheckRuleExecutor create(DataCheckRuleExecParams params) {
		return new DataCheckRuleExecutor(params);
	}

	public ErrorCode execute() {
		Long modelPkvalue = params.getModelPkvalue();
		if (modelPkvalue == null || modelPkvalue == 0L) {
			return new ErrorCode("fail", ResManager.loadKDString("分析模型不能为空。", "DataCheckRuleExecutor_0", "macc-faf-business"));
		}
		if (params.getOrgList() == null || params.getOrgList().isEmpty()) {
			return new ErrorCode("fail", ResManager.loadKDString("组织不能为空。", "DataCheckRuleExecutor_1", "macc-faf-business"));
		}
		if (params.getPeriodList() == null || params.getPeriodList().isEmpty()) {
			return new ErrorCode("fail", ResManager.loadKDString("期间不能为空。", "DataCheckRuleExecutor_2", "macc-faf-business"));
		}
		List<Long> ruleList = params.getDataCheckRuleList();
		if (!ruleList.isEmpty() && DataCheckBusinessHelper.exsitNotExecuteRuleList(new ArrayList<>(ruleList))) {
			return new ErrorCode("fail", ResManager.loadKDString("存在已禁用或补充数据后自动执行的校验规则，不能执行。", "DataCheckRuleExecutor_3", "macc-faf-business"));
		}

		List<String> failMessages = new ArrayList<>();
		ICheckReportCallBack callBack = new ICheckReportCallBack() {
			@Override
			public void onFail(DataCheckReport checkReport, String message) {
				failMessages.add(checkReport + ": " + message);
			}
		};
		int reportCount = 0;
		for (Long org : params.getOrgList()) {
			Set<Long> ruleIds = new TreeSet<>(DataCheckBusinessHelper.queryCheckRuleList(modelPkvalue, org, params.getFilterRunMode()));
			if (!ruleList.isEmpty()) {
				ruleIds.retainAll(ruleList);
			}
			for (Long ruleId : ruleIds) {
				DataCheckRule rule = BusinessDynamicFactory.createDataCheckRule(ruleId);
				for (Long period : params.getPeriodList()) {
					DynamicObject reportDynamic = rule.createReportDynamicObject(params.getBatchNo(), org, period);
					reportDynamic.set("creator", params.getOperator());
					SaveServiceHelper.save(new DynamicObject[] {reportDynamic});
					DataCheckReportRunnable runnable = new DataCheckReportRunnable(rule.getModel(), new DataCheckReport(reportDynamic));
					runnable.setCallBack(callBack);
					runnable.run();
					reportCount++;
				}
			}
		}
		if (reportCount == 0) {
			return new ErrorCode("fail", ResManager.loadKDString("没有可执行的校验规则。", "DataCheckRuleExecutor_4", "macc-faf-business"));
		}
		if (!failMessages.isEmpty()) {
			logger.info("data check batch {} failed reports: {}", params.getBatchNo(), failMessages);
		}
		return new ErrorCode("success", params.getBatchNo());
	}
}
