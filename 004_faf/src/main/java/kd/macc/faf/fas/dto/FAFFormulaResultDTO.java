package kd.macc.faf.fas.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 公式编辑器（pa_fasfomulacalculation）返回给分析指标的结果：存储用公式、显示用翻译公式、描述及引用的指标参数。
 */
public class FAFFormulaResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formulaExpress;
    private String formulaExpressTranslationDesc;
    private String desc;
    private DynamicObjectCollection indexArgs;

    public String getFormulaExpress() {
        return formulaExpress;
    }

    public void setFormulaExpress(String formulaExpress) {
        this.formulaExpress = formulaExpress;
    }

    public String getFormulaExpressTranslationDesc() {
        return formulaExpressTranslationDesc;
    }

    public void setFormulaExpressTranslationDesc(String formulaExpressTranslationDesc) {
        this.formulaExpressTranslationDesc = formulaExpressTranslationDesc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public DynamicObjectCollection getIndexArgs() {
        return indexArgs;
    }

    public void setIndexArgs(DynamicObjectCollection indexArgs) {
        this.indexArgs = indexArgs;
    }
}
