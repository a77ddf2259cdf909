/*
 * Form plugin for editing an analysis index record: it keeps required flags, enabled states and
 * dependent field values consistent while the user edits, and opens dialogs for dimension
 * conditions, calculation formulas and aggregate expressions. Field changes arrive in
 * propertyChanged, which clears stale dependents and calls the updateCtrlMustInput methods.
 * Lookups are narrowed in beforeF7Select by the chosen analysis system or by an IndexSourceModel
 * built from the current record. Dialog results come back through closedCallBack, keyed by action
 * id. A successful save caches category, system and group in the page cache, and
 * afterCreateNewData reads and removes them when the next new record is created in the same page.
 */
package kd.macc.faf.fas;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.ConditionViewParam;
import kd.macc.faf.bservice.FAFModelConditionEdit;
import kd.macc.faf.bservice.FAFModelFormulaEdit;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.GetValueModelBusinessServiceHelper;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.dto.TagTextFiledData;
import kd.macc.faf.fas.dto.FAFFormulaResultDTO;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.enums.FAFIndexUnitEnum;
import kd.macc.faf.fas.util.FAFViewUitl;
import kd.macc.faf.util.LicenseUtil;

/**
 * 分析指标编辑页面
 *
 */
public class FAFIndexEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(FAFIndexEdit.class);

    private static final String FORMID = "pa_fasindex";

    private static final String F_GROUP = "group";
    private static final String F_IS_SYSTEM = "issystem";
    private static final String F_CATEGORY = "category";
    private static final String F_SYSTEM = "system";
    private static final String F_MODEL = "model";
    private static final String F_AGGREGATE = "aggregate";
    private static final String F_AGGDIMENSION = "aggdimension";
    private static final String F_AGGMEASURE = "aggmeasure";
    private static final String F_FORMULA = "formula";
    private static final String F_INDEXFORMULA = "indexformula";
    private static final String F_INDEXFORMULADESC = "indexformuladesc";
    private static final String F_INDEXFORMULAARGS = "indexformulaargs";
    private static final String F_UNITCATEGORY = "unitcategory";
    private static final String F_UNITBASEDATA = "unitbasedata";
    private static final String F_UNIT = "unit";
    private static final String F_DEFAULTGROUPER = "defaultgrouper";

    private static final String F_DIMENSIONCONDITION = "dimensioncondition";

    /**
     * Controls disabled by lockCtrls when the saved index is referenced elsewhere; unlockCtrls
     * re-enables exactly this set, so both stay in step when the list changes.
     */
    private static final String[] refrencedLockCtrl = new String[]{"number", F_GROUP, F_SYSTEM, "modeltype", F_MODEL, "getvmodel"};


    @Override
    public void initialize() {
        super.initialize();
        // Registering these two keys as custom controls makes the platform ask onGetControl for
        // them, which is where their detail-click behaviour is supplied.
        this.getView().addCustomControls(new String[]{F_DIMENSIONCONDITION, F_FORMULA});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Both branches replace the default editor with a LargeTextEdit whose detail click opens a
        // dialog instead of editing text inline. Key, model and view must all be set, or the
        // anonymous control is not bound to the field or the page.
        if (F_DIMENSIONCONDITION.equals(key)) {
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    jumpToQFilterSettingDialog();
                }
            };
            control.setKey(F_DIMENSIONCONDITION);
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);

        } else if (F_FORMULA.equals(key)) {
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    jumpToFormulaCaculation();
                }
            };
            control.setKey(F_FORMULA);
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    /**
     * One listener instance serves all six lookup fields, so beforeF7Select must branch on the
     * property name to apply the right filter.
     */
    @Override
    public void registerListener(EventObject evt) {
        ((BasedataEdit) this.getControl("model")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("getvmodel")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_AGGDIMENSION)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_AGGMEASURE)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_INDEXFORMULAARGS)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_DEFAULTGROUPER)).addBeforeF7SelectListener(this);
        // 聚合表达式行文本
        this.addClickListeners(new String[]{"aggregateformuladesc"});
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        // Model and value-fetch model lookups are limited to models of the selected analysis
        // system. With no system, getFsystem has already shown a tip and the lookup is cancelled
        // rather than left unfiltered.
        if (key.equals(F_MODEL)) {
            DynamicObject dy = getFsystem();
            if (dy == null) {
                event.setCancel(true);
                return;
            }
            QFilter allModelQFilter = ModelBusinessServiceHelper.getAllModelQFilter(dy.getPkValue());
            event.getCustomQFilters().add(allModelQFilter);
        } else if (key.equals("getvmodel")){
            DynamicObject dy = getFsystem();
            if (dy == null) {
                event.setCancel(true);
                return;
            }
            QFilter allModelQFilter = GetValueModelBusinessServiceHelper.getAllModelQFilter(dy.getPkValue());
            event.getCustomQFilters().add(allModelQFilter);

        } else if (key.equals(F_AGGMEASURE)) {
            IndexSourceModel indexSourceModel = getIndexSourceModel();
            if (indexSourceModel == null) {
                event.setCancel(true);
                return;
            }
            event.getCustomQFilters().add(new QFilter("id", "in", indexSourceModel.getMeasurePkIds()));
        } else if (key.equals(F_INDEXFORMULAARGS)) {
            DynamicObject dy = getFsystem();
            if (dy == null) {
                event.setCancel(true);
                return;
            }
            List<QFilter> qFilters = event.getCustomQFilters();
            qFilters.add(new QFilter(F_SYSTEM, "=", dy.getPkValue()));
            // 排除自身
            qFilters.add(new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue()));
        } else if (key.equals(F_DEFAULTGROUPER) || key.equals(F_AGGDIMENSION)) {
            // 默认分组基于 聚合对象维度过滤
            IndexSourceModel indexSourceModel = getIndexSourceModel();
            if (indexSourceModel == null) {
                event.setCancel(true);
                return;
            }
            event.getCustomQFilters().add(new QFilter("id", "in", indexSourceModel.getDimensionPkIds()));
        }
    }

    /**
     * Prepares a new record, using values cached by a preceding successful save when present. The
     * composite branch clears aggregate fields, which only apply to elementary indexes. Category
     * is set before group and system, and each helper removes its cache entry after reading it, so
     * cached values apply once only.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue(F_DIMENSIONCONDITION, "");
        String category = this.getCategoryParams();
        if (FAFIndexCategoryEnum.COMPOSITE.getCode().equals(category)) {
            getModel().setValue(F_CATEGORY, FAFIndexCategoryEnum.COMPOSITE.getCode());
            getModel().setValue(F_AGGREGATE, null);
            getModel().setValue("aggregateobject", null);
        } else {
            getModel().setValue(F_CATEGORY, FAFIndexCategoryEnum.ELEMENTARY.getCode());
        }
        this.setGroupParams();
        this.setSystemParams();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Any KDBizException raised by these steps is shown as an error notification; steps after
        // the failing one are skipped for this bind.
        try {
            this.lockCtrls();
            // Formula text is translated from the stored expression before the required flags are
            // computed, so the formula fields hold their display value when validated.
            this.syncSetBindValue();
            this.fillFormulaText();
            //根据分析指标分类来更新一下控件的必录属性
            this.updateCtrlMustInputByCategory();
            //根据计量类型更新必录属性
            this.updateCtrlMustInputByUnitCategory();

            adjustControlTitle();
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 修改分组标题
     */
    private void adjustControlTitle() {
        // Category "1" titles the settings panel "Formula settings" and "0" titles it "Measure
        // settings"; any other value leaves the title unchanged.
        if ("1".equals(getModel().getValue(F_CATEGORY))) {
            FAFViewUitl.updateName(this.getView(), "flexpanelap",
                    ResManager.loadKDString("公式设置", "FAFIndexEdit_0", "macc-faf-formplugin")
            );
        } else if ("0".equals(getModel().getValue(F_CATEGORY))) {
            FAFViewUitl.updateName(this.getView(), "flexpanelap",
                    ResManager.loadKDString("度量设置", "FAFIndexEdit_1", "macc-faf-formplugin")
            );
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();

        //	新增时在保存时缓存一下部分字段，用于保存并新建时回写这些字段值
        if (args.getSource() instanceof Save && operationResult.isSuccess()) {
            this.lockCtrls();

            String category = (String) this.getModel().getValue(F_CATEGORY);
            this.getPageCache().put("index_category", category);
            String systemid = String.valueOf(this.getModel().getValue("system_id"));
            this.getPageCache().put("systemid", systemid);
            String group = String.valueOf(this.getModel().getValue("group_id"));
            this.getPageCache().put("groupid", group);

        }

        // After save-and-new the reference locks belong to the previous record, so they are lifted
        // for the fresh one.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            unlockCtrls();
        }

        if ("trialcalculate".equals(formOperate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // An unsaved record has a null or 0L key; trial calculation needs a stored index, so
            // the user is asked to save first.
            if (pkValue == null || pkValue.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先完成保存操作。"
                        , "FAFIndexEdit_2", "macc-faf-formplugin"));
            } else {
                // 跳转试算报表
                FAFIndexTestRptPlugin.openBy(this,
                        pkValue,
                        getCreateOrg(),
                        "ac_trialcalculate");
            }

        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (propName) {
            case F_CATEGORY:
                //	更新必录属性：分类
                this.updateCtrlMustInputByCategory();
                break;
            case F_AGGREGATE:
            case "aggregateobject": // 聚合对象
                //	更新必录属性：聚合对象
                this.updateCtrlMustInputByAggregate();
                break;
            // Changing the system invalidates models and formulas tied to it. These writes are not
            // in init mode, so clearing formula and indexformula also reaches their own cases
            // below through the change event and clears the dependent formula fields.
            case F_SYSTEM:
                // 清除模型及计算公式
                model.setValue(F_MODEL, null);
                model.setValue("getvmodel", null);
                model.setValue(F_FORMULA, null);
                model.setValue(F_INDEXFORMULA, null);

                break;
            // Clearing both model fields also passes through the model case, which resets every
            // model-dependent field.
            case "modeltype":
                getModel().setValue(F_MODEL, null);
                getModel().setValue("getvmodel", null);
                //	更新必录属性；模型类型
                this.updateCtrlMustInputByModelType();
                break;
            // Both handlers run whichever model field changed: the first clears measure,
            // dimension, grouper, condition and aggregate expression data; the second resets the
            // aggregate method from the value-fetch model. A change to aggregate then re-enters
            // this method under its own case.
            case F_MODEL:
            case "getvmodel":
                updateBymodel();

                updateByGetvmodel();

                break;
            case F_FORMULA:  // 清除计算公式联动

                // Only a cleared display formula cascades; a non-blank value is left as the dialog
                // or translation set it.
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isBlank(newValue)) {
                    changeValueByClearFormula(newValue);
                }
                break;
            case "aggregateformuladesc":
                //	聚合表达式为空时，联动清空
                String temp = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isBlank(temp)) {
                    this.getModel().setValue("aggregateformula_tag", null);
                }
                break;
            case F_INDEXFORMULA:
                //	联动修改被指标信息
                this.changeValueByChangeIndexFormula();
                break;
            case F_UNITCATEGORY:
                //	联动修改其他字段值
                String unitCategory = (String) e.getChangeSet()[0].getNewValue();
                this.changeValueByUnitCategory(unitCategory);
                //	更新必录属性：计量类型
                this.updateCtrlMustInputByUnitCategory();
                break;
            default:
                break;

        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        // Only the aggregate expression text is registered as clickable in registerListener; a
        // click opens the value-fetch formula dialog.
        if (Objects.equals("aggregateformuladesc", key)) {

            // 打开模型取数公式设置页面
            this.jumpToSetAggregateformula();
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The description is cut to its first 200 characters for the visible field (a
        // 350-character text keeps characters 0 to 199), while the full condition JSON goes to the
        // companion big-text field used to reopen the dialog.
        if ("set_dimension_filter".equals(actionId) && event.getReturnData() != null) {
            // 维度条件设置
            Map<String, Object> params = FAFUtils.cast(event.getReturnData());
            String conditionJson = (String) params.get("conditionJson");
            String conditionDesc = (String) params.get("conditionDesc");
            getModel().setValue(F_DIMENSIONCONDITION, conditionDesc.substring(0, Math.min(conditionDesc.length(), 200)));
            getModel().setValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION), conditionJson);

        } else if ("formula_calculation".equals(actionId) && event.getReturnData() != null) {

            // 计算公式设置
            FAFFormulaResultDTO formulaExpressionResultDTO = (FAFFormulaResultDTO) event.getReturnData();
            String formulaExpress = formulaExpressionResultDTO.getFormulaExpress();
            String formulaExpressTranslationDesc = formulaExpressionResultDTO.getFormulaExpressTranslationDesc();
            String desc = formulaExpressionResultDTO.getDesc();
            DynamicObjectCollection indexArgs = formulaExpressionResultDTO.getIndexArgs();

            // Order matters here. Setting indexformula fires changeValueByChangeIndexFormula,
            // which clears description, arguments and default grouper, so description and
            // arguments must be written after it or they would be wiped.
            getModel().setValue(F_FORMULA, formulaExpressTranslationDesc);
            getModel().setValue(F_INDEXFORMULA, formulaExpress);
            getModel().setValue(F_INDEXFORMULADESC, desc);
            // An empty or null argument collection is written as an empty array, so the field is
            // cleared rather than set to null.
            getModel().setValue(F_INDEXFORMULAARGS, CollectionUtils.isEmpty(indexArgs) ? new Object[0] : indexArgs);

        } else if ("actionid_set_value_by_dialog".equals(actionId) && event.getReturnData() != null) {
            // 模型取数公式回调
            TagTextFiledData data = FAFUtils.cast(event.getReturnData());
            // The returned tag-text data carries its own field keys and writes its values into the
            // model itself.
            if (data != null) {
                data.fillValue(this.getModel());
            }


        }

    }


    /**
     * 获取分析指标分类参数，优先取页面缓存，否则取表单自定义参数
     */
    private String getCategoryParams() {
        // Cached category wins and is removed right after reading, so only the first new record
        // after a save reuses it; later ones fall back to the form's custom parameter.
        String category = this.getPageCache().get("index_category");
        if (category == null) {
            category = (String) this.getView().getFormShowParameter().getCustomParam("index_category");
        } else {
            this.getPageCache().remove("index_category");
        }
        return category;
    }

    /**
     * 获取分析体系新增时参数
     */
    private void setSystemParams() {

        // Same pattern as getCategoryParams using the "system.id" custom parameter; if neither
        // source has a value, the system field is set to null.
        String systemid = this.getPageCache().get("systemid");

        if (systemid == null) {
            systemid = (String) this.getView().getFormShowParameter().getCustomParam("system.id");
        } else {
            this.getPageCache().remove("systemid");
        }
        getModel().setValue("system", systemid);
    }

    private void setGroupParams() {
        // Group has no custom-parameter fallback; without a cached value the field keeps its
        // default.
        String group = this.getPageCache().get("groupid");
        if (group != null) {
            getModel().setValue(F_GROUP, group);
            this.getPageCache().remove("groupid");
        }
    }

    /**
     * 加载数据时，把后台保存的被指标公式翻译成前台显示的形式，并更新至前台
     */
    private void fillFormulaText() {
        // The stored expression is translated against the record's system into the text shown to
        // the user. Writing it in init mode and then resetting the dirty flag keeps this
        // display-only change from marking a just-loaded record as modified; updateView pushes the
        // value to the page.
        String indexformula = (String) this.getModel().getValue(F_INDEXFORMULA);
        Long systemId = (Long) this.getModel().getValue("system_id");
        String indexformulaTranslation = FAFFormulaCalculationDataHelper.translateFormulaExpression(indexformula, systemId);
        this.getModel().beginInit();
        this.getModel().setValue(F_FORMULA, indexformulaTranslation);
        this.getModel().endInit();
        this.getView().updateView(F_FORMULA);
        this.getModel().setDataChanged(false);
    }

    /**
     * 对控件绑定的字段做一些同步数据，不想对整个model对象添加beginInit/endInit
     */
    private void syncSetBindValue() {

        //	精度值为空精度标识时，需要在页面加载时把字段值设置为null
        Integer precision = (Integer) this.getModel().getValue("precision");
        // A stored precision equal to the empty-precision marker is shown as a blank field; the
        // dirty flag is reset so loading does not count as an edit.
        if (precision == FAFIndexConstants.EMPTY_PRECISION) {
            this.getModel().setValue("precision", null);
            this.getModel().setDataChanged(false);
        }

    }

    private void changeValueByUnitCategory(String unitCategory) {
        // Money points the unit base data at currencies, quantity at measure units, and numerical
        // clears it. The unit is cleared for every category, since a previously chosen unit may
        // belong to the wrong base data.
        if (FAFIndexUnitEnum.UNIT_MONEY.eq(unitCategory)) {
            this.getModel().setValue(F_UNITBASEDATA, "bd_currency");
        } else if (FAFIndexUnitEnum.UNIT_QUANTITY.eq(unitCategory)) {
            this.getModel().setValue(F_UNITBASEDATA, "bd_measureunits");
        } else if (FAFIndexUnitEnum.UNIT_NUMERICAL.eq(unitCategory)) {
            this.getModel().setValue(F_UNITBASEDATA, null);
        }
        this.getModel().setValue(F_UNIT, null);
    }

    /**
     * 更新被指标公式
     */
    private void changeValueByChangeIndexFormula() {
        // 被指标发生改变，必须联动清除默认分组
        this.getModel().beginInit();
        this.getModel().setValue(F_INDEXFORMULADESC, null);
        this.getModel().setValue(F_INDEXFORMULAARGS, null);
        this.getModel().setValue(F_DEFAULTGROUPER, null);
        this.getModel().endInit();
        this.getView().updateView(F_INDEXFORMULADESC);
        this.getView().updateView(F_INDEXFORMULAARGS);
        this.getView().updateView(F_DEFAULTGROUPER);
    }

    /**
     * Clearing the display formula empties the stored expression and everything derived from it.
     * newValue is not used in the body; the caller only invokes this for blank values.
     */
    private void changeValueByClearFormula(String newValue) {
        this.getModel().beginInit();
        this.getModel().setValue(F_INDEXFORMULA, null);
        this.getModel().setValue(F_INDEXFORMULADESC, null);
        this.getModel().setValue(F_INDEXFORMULAARGS, null);
        this.getModel().setValue(F_DEFAULTGROUPER, null);
        this.getModel().endInit();
        this.getView().updateView(F_INDEXFORMULA);
        this.getView().updateView(F_INDEXFORMULADESC);
        this.getView().updateView(F_INDEXFORMULAARGS);
        this.getView().updateView(F_DEFAULTGROUPER);
    }

    /**
     * 根据id更新控件的必录属性
     */
    private void setMustInput(String key, boolean mustInput) {
        // The control must be a FieldEdit; every key passed by the callers here is a field
        // control.
        FieldEdit edit = (FieldEdit) this.getControl(key);
        edit.setMustInput(mustInput);
    }

    /**
     * 锁定控件：非新增时锁定分类，被引用时锁定关键字段
     */
    private void lockCtrls() {
        // Category is editable only while adding; a loaded or saved record keeps its category.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!status.equals(OperationStatus.ADDNEW)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{F_CATEGORY});
        }
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Keys above zero mean a stored record. System indexes disable the whole content panel;
        // others disable only category.
        if (pkValue > 0L) {
            Boolean isSystem = (Boolean) this.getModel().getValue(F_IS_SYSTEM);
            if (Boolean.TRUE.equals(isSystem)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"conentpanel"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{F_CATEGORY});
            }
            // Either check counting as referenced locks the key fields, and the "isRefrenced"
            // page-cache flag records that state until unlockCtrls removes it.
            if (BaseDataRefrenceHelper.isRefrenced("pa_fasindex", pkValue) ||
                    BaseDataRefrenceHelper.getAllRefs("pa_fasindex", pkValue).size() > 0) {

                this.getView().setEnable(Boolean.FALSE, refrencedLockCtrl);
                this.getPageCache().put("isRefrenced", "true");
            }
        }
    }

    private void unlockCtrls() {
        this.getView().setEnable(Boolean.TRUE, refrencedLockCtrl);
        this.getPageCache().remove("isRefrenced");
    }

    /**
     * Returns the selected analysis system or null; on null it has already shown a tip, so callers
     * just cancel or return.
     */
    private DynamicObject getFsystem() {
        DynamicObject dy = (DynamicObject) getModel().getValue(F_SYSTEM);
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。"
                    , "FAFIndexEdit_7", "macc-faf-formplugin"));
            return null;
        }
        return dy;
    }

    /**
     * Any exception from building the source model, for example when no model is chosen yet, is
     * shown as a tip instead of propagating, and null tells callers to stop.
     */
    private IndexSourceModel getIndexSourceModel() {
        try {
            return BusinessDynamicFactory.createIndexSourceModelByIndex(getModel().getDataEntity());
        } catch (Exception ex) {
            this.getView().showTipNotification(ex.getMessage());
            return null;
        }
    }

    private String getCreateOrg() {
        return String.valueOf(this.getModel().getValue("createorg_id"));
    }


    /**
     * 聚合表达式跳转
     */
    private void jumpToSetAggregateformula() {

        // The dialog receives the current expression text and tag, plus model type, model key,
        // entity number and the stored formula JSON so it can reopen with the existing expression.
        IndexSourceModel indexSourceModel = getIndexSourceModel();
        if (indexSourceModel == null) {
            return;
        }
        TagTextFiledData data = new TagTextFiledData("aggregateformuladesc", "aggregateformula_tag").pickValue(this.getModel());
        data.getParams().put("modeltype", indexSourceModel.getModelType()); // 模型类型
        data.getParams().put("modelid", indexSourceModel.getPkValue());     // 模型id
        data.getParams().put("entityNumber", indexSourceModel.getEntitynumber());
        data.getParams().put("formulaJson", (String) getModel().getValue("aggregateformula_tag"));
        FAFModelFormulaEdit.openBy(this, data);

    }

    /**
     * 跳转到指标维度条件设置页面
     */
    private void jumpToQFilterSettingDialog() {

        IndexSourceModel indexSourceModel = getIndexSourceModel();
        if (indexSourceModel == null) {
            return;
        }

        // The stored complex JSON, not the truncated description, is passed so the dialog restores
        // the full condition. The action id matches the branch in closedCallBack that writes the
        // result back.
        ConditionViewParam params = new ConditionViewParam();
        params.setModeltype(indexSourceModel.getModelType());  // 模型类型
        params.setModelId(indexSourceModel.getID());
        params.setEntitynumber(indexSourceModel.getEntitynumber());
        params.setComplexJson((String) getModel().getValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION)));
        FAFModelConditionEdit.openBy(this, "set_dimension_filter", params);
    }

    /**
     * 打开计算公式编辑表单
     */
    private void jumpToFormulaCaculation() {

        // Opening requires a system; the current stored expression and description are passed so
        // the dialog starts from them.
        DynamicObject f_system = getFsystem();
        if (f_system != null) {
            String indexformula = (String) this.getModel().getValue(F_INDEXFORMULA);
            String indexformulaDesc = (String) this.getModel().getValue(F_INDEXFORMULADESC);
            FAFCalculationFormulaEdit.jumpMe(this.getView(), indexformula, indexformulaDesc, this, f_system);
        }
    }


    /**
     * 	更新控件的必录属性：分类
     */
    private void updateCtrlMustInputByCategory() {

        // Composite indexes are defined by a calculation formula, so model and aggregate fields
        // become optional and formula fields required. Elementary indexes reverse this and
        // delegate the model and aggregate-object flags to the two helpers, which read the current
        // values.
        String category = (String) getModel().getValue(F_CATEGORY);
        // 复合指标: 模型类型、模型、聚合方式、聚合对象、聚合表达式、聚合度量非必录
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {

            setMustInput("modeltype", false);
            setMustInput(F_MODEL, false);
            setMustInput("getvmodel", false);
            setMustInput(F_AGGREGATE, false);
            setMustInput("aggregateobject", false);
            setMustInput("aggregateformuladesc", false);
            setMustInput(F_AGGMEASURE, false);

            // 计算公式
            setMustInput(F_FORMULA, true);
            setMustInput(F_INDEXFORMULA, true);
            setMustInput(F_INDEXFORMULAARGS, true);
        } else {
            setMustInput("modeltype", true);
            setMustInput(F_AGGREGATE, true);
            this.updateCtrlMustInputByModelType();
            this.updateCtrlMustInputByAggregate();

            // 计算公式
            setMustInput(F_FORMULA, false);
            setMustInput(F_INDEXFORMULA, false);
            setMustInput(F_INDEXFORMULAARGS, false);
        }
    }

    /**
     * 根据模型清空字段
     */
    private void updateBymodel() {

        // All resets run in init mode and one full updateView refreshes the page afterwards. The
        // condition text is reset to the "Click to set" prompt, and its stored JSON is cleared so
        // old conditions cannot apply to the new model.
        this.getModel().beginInit();
        this.getModel().setValue(F_AGGMEASURE, null);
        this.getModel().setValue(F_AGGDIMENSION, null);
        this.getModel().setValue(F_DEFAULTGROUPER, null);
        this.getModel().setValue(F_DIMENSIONCONDITION, ResManager.loadKDString("点击设置",
                "FAFIndexEdit_5", "macc-faf-formplugin"));
        this.getModel().setValue("aggregateformuladesc", null);
        this.getModel().setValue("aggregateformula_tag", null);
        // 清除维度条件存储
        getModel().setValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION), null);
        this.getModel().endInit();
        this.getView().updateView();

    }

    private void updateByGetvmodel() {
        // A value-fetch model with source data type "1" forces aggregate to "5" and disables the
        // field. Any other type, or no value-fetch model, restores "0" and enables it. The linked
        // index number is cleared in every branch.
        Object getvmodel = this.getModel().getValue("getvmodel");
        if (getvmodel instanceof DynamicObject) {
            String sourcedatatype = ((DynamicObject) getvmodel).getString("sourcedatatype");
            if ("1".equals(sourcedatatype)) {
                // 固定聚合方式并禁用
                this.getModel().setValue(F_AGGREGATE, "5");
                this.getModel().setValue("qingindexnumber", null);
                this.getView().setEnable(Boolean.FALSE, new String[]{F_AGGREGATE});
            } else {
                //恢复
                this.getModel().setValue(F_AGGREGATE, "0");
                this.getModel().setValue("qingindexnumber", null);
                this.getView().setEnable(Boolean.TRUE, new String[]{F_AGGREGATE});
            }
        } else {
            //恢复
            this.getModel().setValue(F_AGGREGATE, "0");
            this.getModel().setValue("qingindexnumber", null);
            this.getView().setEnable(Boolean.TRUE, new String[]{F_AGGREGATE});
        }
    }

    /**
     * 更新控件的必录属性：模型类型
     */
    private void updateCtrlMustInputByModelType() {

        // Type "0" requires the model field and "1" the value-fetch model field; any other value
        // leaves both flags as they were.
        String modeltype = (String) getModel().getValue("modeltype");
        if ("0".equals(modeltype)) {
            setMustInput(F_MODEL, true);
            setMustInput("getvmodel", false);
        } else if ("1".equals(modeltype)) {
            setMustInput(F_MODEL, false);
            setMustInput("getvmodel", true);
        }

    }

    /**
     * 更新控件的必录属性：聚合对象
     */
    private void updateCtrlMustInputByAggregate() {
        // Only elementary indexes are adjusted; composite flags are set by
        // updateCtrlMustInputByCategory.
        String category = (String) getModel().getValue(F_CATEGORY);
        if (FAFIndexCategoryEnum.ELEMENTARY.eq(category)) {
            String aggregate = (String) getModel().getValue(F_AGGREGATE);
            //	聚合方式为“计数”时，清空聚合对象相关字段，且聚合对象不是必录
            if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
                getModel().setValue("aggregateobject", null);
                getModel().setValue("aggregateformuladesc", null);
                getModel().setValue("aggregateformula_tag", null);
                getModel().setValue(F_AGGMEASURE, null);
                setMustInput("aggregateobject", false);
            } else {
                setMustInput("aggregateobject", true);
            }
            Object aggregateobject = getModel().getValue("aggregateobject");
            // Object "A" requires a measure and object "B" requires an aggregate expression; with
            // no object neither is required.
            if (Objects.equals("A", aggregateobject)) {
                setMustInput(F_AGGMEASURE, true);
                setMustInput("aggregateformuladesc", false);
            } else if (Objects.equals("B", aggregateobject)) {
                setMustInput(F_AGGMEASURE, false);
                setMustInput("aggregateformuladesc", true);
            } else {
                setMustInput(F_AGGMEASURE, false);
                setMustInput("aggregateformuladesc", false);
            }
        }
    }

    /**
     * 更新必录属性：根据计量类型
     */
    private void updateCtrlMustInputByUnitCategory() {
        String unitCategory = (String) getModel().getValue(F_UNITCATEGORY);
        FieldEdit edit = (FieldEdit) this.getControl(F_UNIT);
        // Numerical values need no unit. Money and quantity require one and relabel the field as
        // Currency or Unit of measure; any other value makes it required without changing the
        // caption.
        if (FAFIndexUnitEnum.UNIT_NUMERICAL.eq(unitCategory)) {
            edit.setMustInput(false);
        } else {
            edit.setMustInput(true);
            if (FAFIndexUnitEnum.UNIT_MONEY.eq(unitCategory)) {
                edit.setCaption(new LocaleString(ResManager.loadKDString("币种",
                        "FAFIndexEdit_3", "macc-faf-formplugin")));
            } else if (FAFIndexUnitEnum.UNIT_QUANTITY.eq(unitCategory)) {
                edit.setCaption(new LocaleString(ResManager.loadKDString("计量单位",
                        "FAFIndexEdit_4", "macc-faf-formplugin")));
            }
        }
    }

    /**
     * 检查许可，无许可时阻止表单打开
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // License is checked for the form's business app and form id. Without a license the open
        // is cancelled, and the check's message and alternative form parameters are handed to the
        // platform.
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());

        String formId = e.getFormShowParameter().getFormId();

        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);

        boolean hasLicense = checkResult.getHasLicense();

        e.setCancel(!hasLicense); // 阻止表单打开

        e.setCancelMessage(checkResult.getMsg());

        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());

    }

}
