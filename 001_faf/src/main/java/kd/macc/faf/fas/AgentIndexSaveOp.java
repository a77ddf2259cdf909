/*
 * Save operation plug-in that registers an AgentIndexSaveValidator when validators are collected,
 * so its checks run on save.
 */
package kd.macc.faf.fas;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class AgentIndexSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AgentIndexSaveValidator());
    }

}
