package kd.macc.faf.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.constant.FAFEntityConstants;

/** Reads parameter templates (pa_paramtemplate): the parameters a source system asks for, in its entry. */
public final class FAFParamTemplateHelper {

    private FAFParamTemplateHelper() {
    }

    /** The parameter template with this number, with its entry of parameters. */
    public static DynamicObject getParamDynamic(String paramNumber) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(FAFEntityConstants.EN_PA_PARAMTEMPLATE,
                new QFilter("number", "=", paramNumber).toArray());
        if (template == null) {
            throw new KDBizException("not exist pa_paramtemplate by " + paramNumber);
        }
        return template;
    }
}
