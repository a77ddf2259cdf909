/*
 * Narrows the index-model F7 to models of the analysis system already chosen on the form, and only
 * to those whose tablenumberview is neither null nor empty. If no system is selected yet, the
 * lookup is cancelled with a tip. The license check before the form opens is left to
 * LicenseUtil.preOpenForm.
 */
package kd.macc.faf.bservice;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.util.LicenseUtil;

/**
 * description: 分析体系和其索引模型
 */
public class SystemAndIndexModelEditFormPlugin extends AbstractFormPlugin {
    protected static final String FIELD_SYSTEM = "system";
    protected static final String FIELD_MODEL = "indexmodel";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelF7 = this.getControl(FIELD_MODEL);
        // The system is read when the lookup opens, not when the listener is registered, so
        // changing the system changes the next lookup.
        modelF7.addBeforeF7SelectListener(event->{
            Object analysisSystem = getModel().getValue(FIELD_SYSTEM);
            if(analysisSystem == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。","SystemAndIndexModelEditFormPlugin_0", "macc-faf-formplugin"));
                event.setCancel(true);
                return;
            }
            // The two tablenumberview filters are applied together, so models with either a null
            // or an empty value are excluded.
            event.addCustomQFilter(new QFilter("tablenumberview", "is not null", ""));  //模型表不为空
            event.addCustomQFilter(new QFilter("tablenumberview", "!=", ""));
            // Matches on the primary key of the selected system object.
            event.addCustomQFilter(new QFilter("system", "in", ((DynamicObject)analysisSystem).getPkValue()));
        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        LicenseUtil.preOpenForm(e);
    }
}
