/*
 * Check-report callback bound to one validator and one data entity. When a data check fails,
 * onFail adds a localized update-failed error, carrying the failure message, to that entity
 * through the validator.
 */
package kd.macc.faf.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.macc.faf.bservice.check.DataCheckReport;
import kd.macc.faf.bservice.check.ICheckReportCallBack;

class DataCheckReportUpdateValidatorClosure
  implements ICheckReportCallBack
{
  /**
   * Both fields are final and set once in the constructor, so each callback reports against the
   * entity it was created for.
   */
  final ExtendedDataEntity dataEntity;
  final DataCheckReportUpdateValidator validator;
  
  DataCheckReportUpdateValidatorClosure(DataCheckReportUpdateValidator validator, ExtendedDataEntity dataEntity)
  {
    this.validator = validator;
    this.dataEntity = dataEntity;
  }
  
  public void onFail(DataCheckReport checkReport, String message)
  {
    this.validator.addErrorMessage(this.dataEntity, String.format(ResManager.loadKDString("更新失败，%s", "DataCheckReportUpdateValidator_0", "macc-faf-opplugin", new Object[0]), new Object[] { message }));
  }
}
