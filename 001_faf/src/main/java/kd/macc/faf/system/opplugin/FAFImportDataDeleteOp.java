/*
 * Delete operation for imported analysis detail data. It adds FAFImportDataDeleteValidator, and
 * inside the transaction, after the parent step, it passes the primary keys of the deleted rows to
 * DataSyncDelete for the model named by the analysismodel option.
 */
package kd.macc.faf.system.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.faf.datasync.exec.data.DataSyncDelete;
import kd.macc.faf.supplementary.SupplementaryDataOp;
import kd.macc.faf.system.validate.FAFImportDataDeleteValidator;

public class FAFImportDataDeleteOp extends SupplementaryDataOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FAFImportDataDeleteValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //对删除的数据重新计算汇总度量
        DynamicObject[] dataEntities = e.getDataEntities();
        // The keys go into a set, so a key listed twice is passed only once.
        Set<Object> detailPkSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            detailPkSet.add(dataEntity.getPkValue());
        }
        // The option must hold the model id as a decimal string; if it is missing or not numeric,
        // Long.parseLong throws and the step fails.
        String analysisModelIdStr = (String) operateOption.getVariables().get("analysismodel");
        DataSyncDelete dataSyncDelete = new DataSyncDelete(Long.parseLong(analysisModelIdStr));
        dataSyncDelete.batchUpdateSummaryMeasure(detailPkSet);
    }

}
