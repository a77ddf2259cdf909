package kd.macc.faf.mservice;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.check.DataCheckReport;
import kd.macc.faf.bservice.check.DataCheckReportRunnable;

/**
 * 数据校验报告更新校验器：按报告的校验规则重新执行校验并保存报告，执行失败的报告提示“更新失败”
 */
public class DataCheckReportUpdateValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DataCheckReport checkReport = BusinessDynamicFactory.createDataCheckReport(dataEntity.getBillPkId());
            DataCheckReportRunnable runnable = new DataCheckReportRunnable(checkReport);
            runnable.setCallBack(new DataCheckReportUpdateValidatorClosure(this, dataEntity));
            runnable.run();
        }
    }
}
