/*
 * Drives an expression editor in which index rows, operator buttons and functions chosen in a
 * child dialog are inserted into text_formula through FAFFormulaEditHelper. Each change to that
 * field re-translates the expression and, when it is valid, rebuilds the dimension entry.
 * Confirming returns a result object built from the model to the parent, while closing with
 * unsaved changes asks first. The page-cache flag closeable is shared by the confirm path, the Yes
 * answer of the prompt and beforeClosed, so a deliberate close is not prompted twice. The static
 * jumpMe lets another form open the calculation form with the parameters it needs.
 */
package kd.macc.faf.fas;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.macc.faf.fas.helper.FAFFormulaEditHelper;

/**
 * 表达式编辑器
 */
public class FAFCalculationFormulaEdit extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(FAFCalculationFormulaEdit.class);

    private static final String FORMULA_CUSTOMFUNCTION = "formula_customfunction";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Search presses reload the index list, row clicks insert indexes, and each listed button
        // is routed through click.
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        EntryGrid entryGrid = this.getControl("indexentry");
        entryGrid.addRowClickListener(this);

        this.addClickListeners("button_leftbracket");
        this.addClickListeners("button_rightbracket");
        this.addClickListeners("button_add");
        this.addClickListeners("button_minus");
        this.addClickListeners("button_multiply");
        this.addClickListeners("button_division");
        this.addClickListeners("button_clear");
        this.addClickListeners("button_cancel");
        this.addClickListeners("button_fx");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //初始化表达式部分
        FAFFormulaEditHelper.initFormulaPanel(this.getView());
        //初始化指标部分
        FAFFormulaEditHelper.initIndexEntry(this.getView(), null);
        //初始化维度及属性录入窗口
        try {
            // A KDBizException from the dimension setup is logged and shown instead of thrown, so
            // the editor still opens with its formula and index parts ready.
            FAFFormulaEditHelper.initDimensionEntry(this.getView());
        } catch (KDBizException ex) {
            logger.error(ex.getMessage());
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FAFFormulaEditHelper.setVisibleAndEnableByStatus(this.getView());
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            // 没有父页面时不允许操作
            return;
        }
        // 被参照的表达式不允许操作
        if (!"true".equals(this.getView().getFormShowParameter().getCustomParam("isRefrenced"))) {

            // Clicks that hit no data row (a negative index) are ignored. Otherwise the index
            // number of that row is inserted, with indexentry as the source key.
            int row = evt.getRow();
            if (row < 0) {
                return;
            }
            DynamicObjectCollection indexEntry = this.getModel().getEntryEntity("indexentry");

            FAFFormulaEditHelper.buildFormulaExpressionByClick(this.getView(), "indexentry", indexEntry.get(row).getString("indexnumber"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // button_fx is checked first. Any other key found in OPERATION_NUMBER_NAME inserts its
        // mapped token, and backspace and clear are reached only for keys missing from that map.
        if ("button_fx".equals(key)) {
            //自定义函数
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("faf_customfunction");
            // The modal dialog's reply comes back in closedCallBack under the
            // FORMULA_CUSTOMFUNCTION action id.
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置返回事件的回调处理
            formShowParameter.setCloseCallBack(new CloseCallBack(this, FORMULA_CUSTOMFUNCTION));
            this.getView().showForm(formShowParameter);
        } else if (FAFFormulaEditHelper.OPERATION_NUMBER_NAME.containsKey(key)) {
            //加减乘除以及括号直接为表达式插入
            FAFFormulaEditHelper.buildFormulaExpressionByClick(this.getView(), key, FAFFormulaEditHelper.OPERATION_NUMBER_NAME.get(key));
        } else if ("button_cancel".equals(key)) {
            //退格
            try {
                FAFFormulaEditHelper.backSpace(this.getView(), key);
            } catch (Exception exception) {
                // The cause's message is preferred when present, so the user sees the underlying
                // reason rather than the wrapper's text.
                throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
            }
        } else if ("button_clear".equals(key)) {
            //清空
            this.getModel().setValue("text_formula", "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // A blank formula stops here with an error message, before validity is checked.
            if (StringUtils.isBlank(this.getModel().getValue("text_formula"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写表达式。", "FAFCalculationFormulaEdit_0",
                        "macc-faf-formplugin", new Object[0]));
                return;
            }

            // is_valid is unboxed, so it must hold a Boolean. An invalid formula shows the stored
            // translation text, which carries the parse result, instead of returning data.
            boolean isValid = (boolean) this.getModel().getValue("is_valid");
            if (!isValid) {
                //提示表达式解析结果
                String formulaTranslation = (String) this.getModel().getValue("text_formulatranslation");
                this.getView().showErrorNotification(formulaTranslation);
                return;
            }

            // 关闭当前窗口
            this.getView().returnDataToParent(FAFFormulaEditHelper.buildFormulaResultDTO(this.getModel()));
            // Setting closeable before close lets beforeClosed skip the unsaved-changes prompt for
            // this deliberate close.
            this.getPageCache().put("closeable", "true");
            this.getView().close();
        } else if ("close".equals(operateKey)) {
            // 关闭当前窗口
            if (FAFFormulaEditHelper.formulaIsChanged(this.getView())) {
                // 表达式编辑是否发生变化
                this.getView().showConfirm(String.format(ResManager.loadKDString("检测到您有更改表达式，是否不保存直接退出？%s若不保存，"
                        + "将丢失这些更改。", "FAFCalculationFormulaEdit_1", "macc-faf-formplugin", new Object[0]), "\n"), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("cancel_save_formula", this));
                // The close operation is cancelled while the prompt is open; a Yes answer in
                // confirmCallBack then closes the form itself.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String result = messageBoxClosedEvent.getResultValue();
        if ("cancel_save_formula".equals(callBackId)) {
            // Only a Yes on the unsaved-changes prompt closes the form, and it marks the form
            // closeable first so beforeClosed does not ask again. A No leaves the editor open.
            if (MessageBoxResult.Yes.name().equals(result)) {
                this.getPageCache().put("closeable", "true");
                this.getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        // The reply is read as a JSON string, and a missing or empty one returns early with
        // nothing to insert.
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        Map<String, Object> returnMap = SerializationUtils.fromJsonString(returnData, Map.class);
        switch (actionId) {
            case FORMULA_CUSTOMFUNCTION: {
                //自定义函数
                String function = (String) returnMap.get("function");
                FAFFormulaEditHelper.buildFormulaExpressionByClick(this.getView(), "button_fx", function);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("text_formula".equals(key)) {
            //当表达式变更时，需要重新解析，校验并且重新初始化维度
            FAFFormulaEditHelper.translateCurrentFormulaExpression(this.getView());
            // is_valid is read after the helper has translated the new text. Dimensions are
            // rebuilt only for a valid formula, and unlike in afterCreateNewData, a KDBizException
            // here is not caught.
            boolean formulaIsValid = (boolean) this.getModel().getValue("is_valid");
            if (formulaIsValid) {
                FAFFormulaEditHelper.initDimensionEntry(this.getView());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Any close not marked closeable prompts when the formula has changed. The flag is cleared
        // and the close is cancelled, leaving the Yes answer to close again.
        String closeable = this.getPageCache().get("closeable");
        // 关闭当前窗口
        if (!"true".equals(closeable) && FAFFormulaEditHelper.formulaIsChanged(this.getView())) {
            this.getView().showConfirm(
                    String.format(
                            ResManager.loadKDString("检测到您有更改表达式，是否不保存直接退出？%s若不保存，将丢失这些更改。",
                                    "FAFCalculationFormulaEdit_1",
                                    "macc-faf-formplugin",
                                    new Object[0]
                            ),
                            "\n"
                    ),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("cancel_save_formula", this)
            );
            this.getPageCache().put("closeable", null);
            e.setCancel(true);
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Rebuilds the index entry from the search text through the same helper that
        // afterCreateNewData calls with null.
        FAFFormulaEditHelper.initIndexEntry(this.getView(), searchEnterEvent.getText());
    }

    /**
     * Opens pa_fasfomulacalculation modally for the record shown in view. It passes the record's
     * id as text (a null id becomes "null"), the formula and description, the isRefrenced
     * page-cache value, the system id and the creation org id. createorg must be set, because its
     * id is read directly. The result comes back to formPlugin's closedCallBack under the action
     * id formula_calculation.
     */
    public static void jumpMe(IFormView view, String formula, String formulaDesc, AbstractFormPlugin formPlugin, DynamicObject f_system) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_fasfomulacalculation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 设置参数
        formShowParameter.setCustomParam("currentIndexId", view.getModel().getValue("id") + "");
        formShowParameter.setCustomParam("text_formula", formula);
        formShowParameter.setCustomParam("text_description", formulaDesc);
        formShowParameter.setCustomParam("isRefrenced", view.getPageCache().get("isRefrenced"));
        formShowParameter.setCustomParam("systemId", f_system.getLong("id"));
        formShowParameter.setCustomParam("createOrgId", ((DynamicObject) view.getModel().getValue("createorg")).getString("id"));

        // 设置返回事件的回调处理
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "formula_calculation"));
        view.showForm(formShowParameter);
    }

}
