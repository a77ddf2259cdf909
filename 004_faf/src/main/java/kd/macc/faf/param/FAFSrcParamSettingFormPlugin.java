/*
 * Backs a modal parameter-setting form whose entry grid lists a template's parameters, lets the
 * user pick values, and hands the result back to the opening form. The caller passes a JSON object
 * under the F7PARAM custom parameter, and its pageType is kept in the page cache because later
 * events read it from there. For the data-source page type, beforeBindData builds one grid row per
 * template entry and fills in saved values. Clicking a paramvalue hyperlink checks the row's
 * dependency and opens a base-data list or a dynamic form; the close callback then writes the
 * picked id and name into the current row. Changing param clears every row that depends on it, and
 * save checks the rows, returns a map to the parent and closes the form.
 */
package kd.macc.faf.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.BaseDataUtil;

public class FAFSrcParamSettingFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Page type under which each row keeps a chosen id in param and its display name in
     * paramvalue; for other page types the entered value itself sits in paramvalue.
     */
    private static final String DATA_SOURCE = "DATASOURCE_FIELD";

    /*
     *页面加载赋值
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The cast assumes the caller always passes a JSONObject under F7PARAM. pageType is cached
        // because hyperLinkClick and save read it from the page cache, not from the show
        // parameter.
        JSONObject params = (JSONObject) this.getView().getFormShowParameter().getCustomParam("F7PARAM");
        getPageCache().put("pageType", params.getString("pageType"));

        //数据源表接参数名称
        if (DATA_SOURCE.equals(getPageCache().get("pageType"))) {
            // Only the data-source page type gets its rows built here; for other page types the
            // grid is left as bound.
            dataSourceInit(params);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are needed: the save button reaches click, and the grid's hyperlink cells
        // reach hyperLinkClick.
        this.addClickListeners("save");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // 保存
        if (key.equals("save")) {
            save();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        // The selection is written into the current entry row, so the row focused when the popup
        // closes is the one that receives it.
        int curIdx = model.getEntryCurrentRowIndex("entryentity");

        // F7选择回调
        if (key.equals("bcm_cslscheme_f7callback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // A null return means the popup closed without a choice, so the row is left unchanged.
            // Otherwise only the first selected row is used, and both popup kinds share this
            // action id, so each must return a ListSelectedRowCollection.
            if (selectedRows == null)
                return;
            // Setting param fires propertyChanged, which clears the rows that depend on this
            // parameter.
            model.setValue("param", selectedRows.get(0).getPrimaryKeyValue(), curIdx);
            model.setValue("paramvalue", selectedRows.get(0).getName(), curIdx);

        }
    }

    /***
     * 超链接事件：选择参数值
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Hyperlinks react only on the data-source page type and only in the paramvalue column.
        // The row's request settings are read back from the fields that dataSourceInit filled.
        if (DATA_SOURCE.equals(getPageCache().get("pageType"))) {
            int row = evt.getRowIndex();
            String fieldKey = evt.getFieldName();

            if ("paramvalue".equals(fieldKey)) {
                DynamicObject entryentity = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", row);
                String relynumber = entryentity.getString("relynumber");
                String datarequest = entryentity.getString("datarequest");
                String requesttype = entryentity.getString("requesttype");
                String filter = entryentity.getString("filter");
                String formId = entryentity.getString("formid");
                String caption = entryentity.getString("caption");
                String paramNumber = entryentity.getString("number");
                String param = entryentity.getString("param");
                getDataSetWithMethod(requesttype, filter, datarequest, relynumber, formId, caption, paramNumber,
                        param);
            }
        }
    }

    /**
     * 将传入字段的json内容转换为字段与其值的映射表
     *
     * @param srcParamJson
     * @return
     */
    private Map<String, Object> getSrcParamMapFromJson(String srcParamJson) {
        // Null or empty input returns null rather than an empty map, and dataSourceInit treats
        // null as "no saved values", so every row then shows its placeholder. Malformed JSON
        // throws a fastjson runtime exception, which dataSourceInit's catch turns into its failure
        // notice.
        Map<String, Object> srcParam = null;
        if (srcParamJson == null || srcParamJson.isEmpty()) {
            // 空列表直接返回
            return srcParam;
        }
        srcParam = JSON.parseObject(srcParamJson,
                new TypeReference<Map<String, Object>>() {
                }, new Feature[0]);

        return srcParam;
    }

    /***
     * 数据接源表参数初始化
     */
    private void dataSourceInit(JSONObject params) {
        // Any RuntimeException during loading or row filling stops the remaining steps and shows
        // an initialization-failed notice. Rows created before the failure are not removed.
        try {
            String paramNumber = params.getString("paramNumber");
            IDataModel model = getModel();
            // 获取字段的值
            Map<String, Object> srcParam = getSrcParamMapFromJson(params.getString("paramsrc_tag"));
            DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(paramNumber);
            DynamicObjectCollection entryentity = entityLoad.getDynamicObjectCollection("entryentity");

            // 存放基础资料或其他参数的name
            Map<String, String> number2name = new HashMap<>(2);
            // 存放基础资料或其他参数的id
            Map<String, Object> number2value = new HashMap<>(2);

            //场景名称存放在字段中，如果编辑界面存放字段为空，则表示为新增场景,难以判断新增还是场景，通过标识区分
            if (srcParam != null) {
                // The first pass resolves a display name for each saved value. Requesttype 0 loads
                // the base-data record of type datarequest by id and takes its name, 1 goes
                // through getValueWithInterface, and 2 uses the raw value as its own name. Entries
                // with no saved value are skipped, so they fall back to the placeholder below.
                for (DynamicObject dynamicObject : entryentity) {
                    String paramNum = dynamicObject.getString("paramnumber");
                    Object paramValue = srcParam.get(paramNum);
                    if (paramValue == null) {
                        continue;
                    }
                    DynamicObject objectTypeDy = dynamicObject.getDynamicObject("objecttype");
                    // objecttype is optional; without it, datarequest is the empty string.
                    String datarequest = objectTypeDy == null ? "" : objectTypeDy.getString("number");
                    String value2name = null;
                    String requestType = dynamicObject.getString("requesttype");
                    if ("0".equals(requestType)) {
                        value2name = getValueWithJczl(datarequest, paramValue);
                    } else if ("1".equals(requestType)) {
                        // 提供id获取name的接口
                        value2name = getValueWithInterface(datarequest, Long.parseLong(paramValue.toString()));
                    } else if ("2".equalsIgnoreCase(requestType)) {
                        value2name = paramValue.toString();
                    }
                    // An unknown requesttype still records the value, but with a null name.
                    number2name.put(paramNum, value2name);
                    number2value.put(paramNum, paramValue);
                }
            }

            int index = 0;
            // Rows are created in one batch and filled by position, so grid row i mirrors template
            // entry i. propertyChanged relies on this same order.
            model.batchCreateNewEntryRow("entryentity", entryentity.size());
            for (DynamicObject dynamicObject : entryentity) {
                String paramNum = dynamicObject.getString("paramnumber");
                // The lookup key joins the template number and the parameter number. Only the four
                // keys listed in getLocaleName get a localized name; any other key uses paramname.
                String localeName = getLocaleName(entityLoad.getString("number") + paramNum, dynamicObject.getString("paramname"));
                model.setValue("name", localeName, index);
                model.setValue("number", paramNum, index);
                model.setValue("datatype", getDataType(dynamicObject.getString("datatype")), index);
                // isinput true is stored as "1", which save treats as a required row.
                model.setValue("isnecessary", dynamicObject.getBoolean("isinput") ? "1" : "0", index);
                // The resolved saved name is used when one exists, otherwise the placeholder
                // returned by muliLang.
                model.setValue("paramvalue", number2name.getOrDefault(paramNum, muliLang(dynamicObject.getString("operatename"))), index);
                model.setValue("param", number2value.get(paramNum), index);
                DynamicObject objectTypeDy = dynamicObject.getDynamicObject("objecttype");
                String datarequest = objectTypeDy == null ? "" : objectTypeDy.getString("number");
                model.setValue("datarequest",datarequest, index);
                model.setValue("relynumber", dynamicObject.getString("relyparamnumber"), index);
                model.setValue("requesttype", dynamicObject.getString("requesttype"), index);
                model.setValue("filter", dynamicObject.getString("filter"), index);
                model.setValue("formid", dynamicObject.getString("formid"), index);
                model.setValue("caption", dynamicObject.getString("caption"), index);

                // isnecessary and paramvalue are locked, so a value can only change through the
                // hyperlink popups and their callback.
                getView().setEnable(Boolean.FALSE, index, new String[]{"isnecessary", "paramvalue"});
                index++;
            }

        } catch (RuntimeException exception) {
            getView().showErrorNotification(ResManager.loadKDString("初始化失败。",
                    "FAFSrcParamSettingFormPlugin_0",
                    "fi-pa-formplugin", new Object[0]));
        }

    }

    /**
     * 多语言转换
     *
     * @param text
     * @return
     */
    private String muliLang(String text) {
        // A non-empty template text is always replaced by the localized select prompt. Null or
        // empty text comes back unchanged, so the template's own wording is never shown.
        if (StringUtils.isNotEmpty(text)) {
            return ResManager.loadKDString("请选择", "FAFSrcParamSettingFormPlugin_15",
                    "macc-faf-formplugin", new Object[0]);
        }
        return text;
    }

    /**
     * 参数名称多语言转换
     *
     * @param paramNum
     * @return
     */
    private String getLocaleName(String paramNum, String paramname) {
        String localeName;
        // Keys arrive as template number plus parameter number, as built in dataSourceInit.
        switch (paramNum) {
            case "epmparamsystem":
                localeName = ResManager.loadKDString("预算体系",
                        "FAFSrcParamSettingFormPlugin_11",
                        "macc-faf-formplugin", new Object[0]);
                break;
            case "epmparammodel":
                localeName = ResManager.loadKDString("业务模型",
                        "FAFSrcParamSettingFormPlugin_12",
                        "macc-faf-formplugin", new Object[0]);
                break;
            case "epmparamdataset":
                localeName = ResManager.loadKDString("数据集",
                        "FAFSrcParamSettingFormPlugin_13",
                        "macc-faf-formplugin", new Object[0]);
                break;
            case "bcmParamSourcesystem":
                localeName = ResManager.loadKDString("合并体系",
                        "FAFSrcParamSettingFormPlugin_14",
                        "macc-faf-formplugin", new Object[0]);
                break;
            default:
                localeName = paramname;
                break;
        }

        return localeName;
    }

    /***
     * 获取参数值的类型
     * @param dataTypeValue
     * @return
     */
    private String getDataType(String dataTypeValue) {
        // Maps the stored datatype code 0 to 6 to its localized label, and any other code to an
        // empty label. A null code makes the switch throw NullPointerException, which
        // dataSourceInit's catch reports as a failed initialization.
        switch (dataTypeValue) {
            case "0":
                return ResManager.loadKDString("日期", "FAFSrcParamSettingFormPlugin_1", "macc-faf-formplugin",
                        new Object[0]);
            case "1":
                return ResManager.loadKDString("基础资料", "FAFSrcParamSettingFormPlugin_2", "macc-faf-formplugin",
                        new Object[0]);
            case "2":
                return ResManager.loadKDString("浮点数", "FAFSrcParamSettingFormPlugin_3", "macc-faf-formplugin",
                        new Object[0]);
            case "3":
                return ResManager.loadKDString("整数", "FAFSrcParamSettingFormPlugin_4", "macc-faf-formplugin",
                        new Object[0]);
            case "4":
                return ResManager.loadKDString("布尔型", "FAFSrcParamSettingFormPlugin_5", "macc-faf-formplugin",
                        new Object[0]);
            case "5":
                return ResManager.loadKDString("字符串", "FAFSrcParamSettingFormPlugin_6", "macc-faf-formplugin",
                        new Object[0]);
            case "6":
                return ResManager.loadKDString("文件上传", "FAFSrcParamSettingFormPlugin_7", "macc-faf-formplugin",
                        new Object[0]);
            default:
                return "";
        }
    }

    /*
     * 通过提供的接口获取其数据，例如找到预算体系，合并体系等
     */
    private String getValueWithInterface(String datarequest, Long paramvalue) {
        //TODO 可自行添加
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only edits of param matter here, whether made by the close callback or by this method's
        // own clearing.
        String name = e.getProperty().getName();
        IDataModel model = getModel();
        if ("param".equals(name)) {
            // Only the first change in the set is used to find the edited row.
            int curIdx = e.getChangeSet()[0].getRowIndex();
            String number = (String) model.getValue("number", curIdx);
            // 获取参数列表的长度
            int rowCount = model.getEntryRowCount("entryentity");
            // 获取参数实体信息
            JSONObject params = (JSONObject) this.getView().getFormShowParameter().getCustomParam("F7PARAM");
            String paramNumber = params.getString("paramNumber");
            DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(paramNumber);
            DynamicObjectCollection entryentity = entityLoad.getDynamicObjectCollection("entryentity");

            // Every row whose relynumber equals the edited row's number is reset: param is cleared
            // and paramvalue goes back to the placeholder. entryentity.get(i) pairs grid row i
            // with template entry i, as dataSourceInit laid them out. Clearing param re-enters
            // this method for that row, so chains are cleared in turn: with B relying on A and C
            // relying on B, picking A clears B, and that clears C.
            for (int i = 0; i < rowCount; i++) {
                String relyNumber = (String) model.getValue("relynumber", i);
                if (StringUtils.isNotEmpty(relyNumber) && number.equals(relyNumber)) {
                    model.setValue("param", null, i);
                    model.setValue("paramvalue", muliLang(entryentity.get(i).getString("operatename")), i);
                }
            }
        }
    }


    /**
     * 根据基础资料id获取其名称
     *
     * @param datarequest
     * @param paramValue
     * @return
     */
    private String getValueWithJczl(String datarequest, Object... paramValue) {
        // Only the first vararg is used, as the primary key. The record must exist, since
        // getString is called on the loaded result.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramValue[0], datarequest);
        return dynamicObject.getString("name");
    }

    /***
     * 请求类型：获取数据集
     * @param requestTpye         请求类型
     * @param filter 级查过滤条件
     * @param datarequest 基础资料对象查询编码
     * @param relynumber  依赖的参数编码
     * @param paramNumber 参数编码
     * @param param             参数编码对应的参数值
     */
    private void getDataSetWithMethod(String requestTpye, String filter, String datarequest, String relynumber,
                                      String formId, String caption, String paramNumber, String param) {
        // 检查父级参数是否存在值
        IDataMapEntry<Boolean, DynamicObject> relyEntry = checkAndGetRelyValue(relynumber);
        // When the row depends on another, the parent row must already have a param; otherwise a
        // tip naming the parent is shown and no popup opens. For example, a row with relynumber A
        // gets the prompt while row A's param is still empty.
        Boolean rely = relyEntry.getKey();
        DynamicObject relyDynamicObject = relyEntry.getValue();
        if (rely && !StringUtils.isNotEmpty(relyDynamicObject.getString("param"))) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("请先选择%s。", "FAFSrcParamSettingFormPlugin_8",
                            "macc-faf-formplugin", new Object[0]), relyDynamicObject.getString("name")));
            return;
        }
        // 根据请求类型打开不同的弹出页
        if ("0".equals(requestTpye)) {
            // Requesttype 0 opens a base-data list of type datarequest.
            openjczlF7(datarequest, filter, relyEntry);
        } else if ("1".equals(requestTpye)) {
            openf7withInteface(datarequest, relyEntry);
        } else if ("2".equals(requestTpye)) {
            // Requesttype 2 opens the dynamic form configured on the row.
            openDynForm(paramNumber, formId, caption, relyEntry, param);
        }
    }

    /**
     * 使用动态表单作为查询条件
     *
     * @param paramNumber
     * @param caption
     * @param relyEntry
     */
    private void openDynForm(String paramNumber, String formId, String caption,
                             IDataMapEntry<Boolean, DynamicObject> relyEntry, String param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        Boolean rely = relyEntry.getKey();
        if (rely) {
            DynamicObject value = relyEntry.getValue();
            // The parent's param id goes under customDependOn and this row's own param under
            // customEcho; both are left for the opened form to read.
            formShowParameter.setCustomParam("customDependOn", value.getString("param"));
        }
        // 表示回显数据，定位焦点
        formShowParameter.setCustomParam("customEcho", param);
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Shares the action id with the base-data list, so closedCallBack handles both popups the
        // same way.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_cslscheme_f7callback");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void openf7withInteface(String datarequest, IDataMapEntry<Boolean, DynamicObject> relyEntry) {
        // TODO 此处设置其他表单id作为查询界面
    }

    /**
     * 弹出基础资料
     *
     * @param datarequest
     * @param filter
     * @param relyEntry
     */
    private void openjczlF7(String datarequest, String filter, IDataMapEntry<Boolean, DynamicObject> relyEntry) {
        // 基础资料动态表单管理以找到其对应的id
        // 基础资料动态级查的过滤条件

        // 1. 校验其父级参数中是否有值
        //  1.1 无值不做改变，
        //  1.2 有值，增加其作为基础资料动态表单api的过滤条件
        Boolean rely = relyEntry.getKey();
        String filterName = null;
        Collection<Long> filterCollections = null;
        // With a parent, the entry's filter text is passed as the filter name and the parent's
        // param id as the single allowed value. Without a parent, both are passed as null.
        if (rely) {
            // 使用动态表单的过滤名称
            filterName = filter;
            DynamicObject value = relyEntry.getValue();
            long paramfilter = value.getLong("param");
            filterCollections = Collections.singleton(paramfilter);
        }

        // The chosen row comes back to closedCallBack under the bcm_cslscheme_f7callback action
        // id.
        BaseDataUtil.openF7List(this, datarequest, "bcm_cslscheme_f7callback", filterName, filterCollections,
                Collections.singletonMap("custom", "fsa"));
    }

    /**
     * 检查父级参数是否有值
     *
     * @return
     */
    private IDataMapEntry<Boolean, DynamicObject> checkAndGetRelyValue(String relynumber) {
        // No relynumber means no dependency. The entry then carries FALSE and a null row, so
        // callers check the key before touching the row.
        if (StringUtils.isEmpty(relynumber)) {
            return new IDataMapEntry<>(Boolean.FALSE, null);
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        // Finds the first grid row whose number equals relynumber. Such a row must exist, because
        // Optional.get throws NoSuchElementException when none matches.
        Optional<DynamicObject> paramnumber = entryentity.stream().filter(p -> p.getString("number").equals(relynumber)).findFirst();
        DynamicObject dynamicObject = paramnumber.get();
        return new IDataMapEntry<>(Boolean.TRUE, dynamicObject);
    }

    /**
     * 保存
     */
    private void save() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        Map<String, Object> returnData = new HashMap<>();
        // Rows are checked in grid order, and the first failing row stops the save with a tip. The
        // form stays open and nothing is returned.
        for (DynamicObject dynamicObject : entryentity) {
            String isNecessary = dynamicObject.getString("isnecessary");
            String number = dynamicObject.getString("number");
            Object paramObjectValue = dynamicObject.get("paramvalue");
            //如果不是数据接源表校验非法数据类型及返回数据
            if (!DATA_SOURCE.equals(getPageCache().get("pageType"))) {
                try {
                    // Only the row numbered length is parsed. A value of "5" passes, "-1" stops
                    // with a tip, and "abc" throws NumberFormatException.
                    if (number.equals("length")) {
                        int paramValue = Integer.parseInt((String) paramObjectValue);
                        if (paramValue < 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("字段长度的参数值应为大于等于0的整数。",
                                    "FAFSrcParamSettingFormPlugin_9",
                                    "macc-faf-formplugin", new Object[0]));
                            return;
                        }
                    }
                    returnData.put(dynamicObject.getString("number"), paramObjectValue);
                } catch (NumberFormatException e) {
                    // A non-integer length on a required row stops the save. On an optional row
                    // the value is simply left out of the result, because the put was skipped.
                    if ("1".equals(isNecessary)) {
                        this.getView().showTipNotification(ResManager.loadKDString("参数值应为整数，请重新输入。",
                                "FAFSrcParamSettingFormPlugin_10",
                                "macc-faf-formplugin", new Object[0]));
                        return;
                    }
                }
            } else {
                // 数据接源表，参数id存放在param字段内，名称存放在paramvalue字段内
                String value = (String) dynamicObject.get("param");
                // For data-source rows the id is returned as a Long under the row number, or null
                // when nothing is chosen. The display name goes under number plus "name" only when
                // an id exists. For example, a row numbered X with param "123" yields X → 123 and
                // Xname → its paramvalue text.
                returnData.put(number, StringUtils.isNotEmpty(value) ? Long.parseLong(value) : null);
                if (StringUtils.isNotEmpty(value)) {
                    returnData.put(number + "name", paramObjectValue);
                }
            }

            //数据集和组合参数校验必填项
            if ("1".equals(isNecessary) &&
                    ((DATA_SOURCE.equals(getPageCache().get("pageType")) && StringUtils.isBlank(dynamicObject.get("param")))
                            || ("COMBINATION_PARAM".equals(getPageCache().get("pageType")) && StringUtils.isBlank(paramObjectValue)))) {
                String name = dynamicObject.getString("name");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s。", "FAFSrcParamSettingFormPlugin_8",
                        "macc-faf-formplugin", new Object[0]), name));
                return;
            }
        }

        // Reached only when every row passes; the collected map is handed to the opening form
        // before this one closes.
        view.returnDataToParent(returnData);
        view.close();
    }

}
