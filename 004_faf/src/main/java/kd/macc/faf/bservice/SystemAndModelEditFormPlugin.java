/*
 * Restricts the model F7 to the set of model ids that DataCheckBusinessHelper returns for the
 * chosen analysis system and "bd_period". If no system is selected yet, the lookup is cancelled
 * with a tip. Before opening, the form checks the license for its app and form id and cancels when
 * the check reports no license.
 */
package kd.macc.faf.bservice;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.check.DataCheckBusinessHelper;
import kd.macc.faf.util.LicenseUtil;

/**
 * description: 分析体系和模型
 */
public class SystemAndModelEditFormPlugin extends AbstractFormPlugin {
    protected static final String FIELD_SYSTEM = "system";
    protected static final String FIELD_MODEL = "model";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelF7 = this.getControl(FIELD_MODEL);
        modelF7.addBeforeF7SelectListener(event ->{
            Object analysisSystem = getModel().getValue(FIELD_SYSTEM);
            if(analysisSystem == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。","SystemAndModelEditFormPlugin_0", "macc-faf-formplugin"));
                event.setCancel(true);
                return;
            }
            // The system id is read with getLong("id") from the selected object, and the returned
            // id set becomes an "in" filter on id.
            Set<Long> ids = DataCheckBusinessHelper.queryModelSet(((DynamicObject)analysisSystem).getLong("id"), "bd_period");
            event.addCustomQFilter(new QFilter("id", "in", ids));
        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        // The app id comes from the show parameter, and together with the form id it selects which
        // license is checked.
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());//获取appId
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        // The cancel flag follows hasLicense, while the message and cancel parameter from the
        // check are set in every case.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
