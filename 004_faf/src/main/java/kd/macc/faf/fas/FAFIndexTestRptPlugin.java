/*
 * Drives a report form for trial calculation of an index. The static openBy checks the index, then
 * opens the form with the index key and a use-org id. The form fills a dimension-settings grid
 * from that index, one row per dimension, each with a comparison type and a value. Clicking a
 * row's value text opens a picker chosen by dimension type or comparison type, and closedCallBack
 * writes the picked ids and display text back into the current row. verifyQuery turns the grid
 * into "params", "notIn" and "matchs" entries in the query's custom params, which the report
 * query, the light-analysis jump and the cache-clearing action all read.
 */
package kd.macc.faf.fas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.bservice.index.Index;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.common.OpLogProxy;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.qing.FAFIndexQingDataProvider;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.BaseDataUtil;

/**
 * 指标试计算 报表插件
 */
public class FAFIndexTestRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{
    private static final String FORMID = "pa_fasindex_testcalculate";
    /**
     * Custom-param key that carries the index primary key into the form; afterCreateNewData reads
     * it back under the same key.
     */
    private static final String P_FASINDEX = "fasindex";

    /**
     * Model field for the selected index; appending "_id" reads its raw primary key instead of the
     * loaded object.
     */
    private static final String F_FASINDEX = "fasindex";
    /**
     * Holds a comma-separated list of comparison-type codes; verifyQuery requires it to be
     * non-null and getComparisontypeDesc splits it for the log text.
     */
    private static final String F_COMPARISONTYPE = "comparisontypes";
    private static final String F_INCLUDEPROCESS = "includeProcess";

    // 维度信息
    private static final String ENTRY_PARAMS = "entryentityparams";
    // 维度pkid
    private static final String F_E_DIMENSION = "dimension";
    /**
     * valuetext is the row's display text and valueids its stored value (comma-separated ids, free
     * text, a variable code or a date range); the handlers below always write or clear the two
     * together.
     */
    private static final String F_E_VALUETEXT = "valuetext";
    private static final String F_E_COMPARETYPE = "comparetype";
    private static final String F_E_VALUEIDS = "valueids";

    // 设置过滤条件值
    private static final String ACTION_SETFILTER = "setfilter";
    // 设置文本值
    private static final String ACTION_SETFILTER_TEXT = "setfiltertext";
    // 设置下拉选择值
    private static final String ACTION_SETFILTER_ENUMS = "setfilterenums";
    // 设置匹配变量
    private static final String ACTION_SET_MATCH_VAR = "setmatchvariable";
    // 日期范围
    private static final String ACTION_SET_DATERANGE = "setdateRange";

    /**
     * 打开试计算页面
     */
    public static void openBy(AbstractFormPlugin plugin, Object pkValue, String useOrgId, String actionId) {

        // The form opens only if the index object can be built from pkValue; otherwise the error
        // message is shown on the caller's view.
        if(!validField(plugin.getView(), pkValue)){
            return;
        }
        ReportShowParameter fsp = new ReportShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(FORMID);
        fsp.setCaption(ResManager.loadKDString("试计算", "FAFIndexTestRptPlugin_9", "macc-faf-formplugin", new Object[0]));
        fsp.setCustomParam(P_FASINDEX, pkValue);
        // getUseOrg later parses this value with Long.parseLong, so it must be null or a decimal
        // string.
        fsp.setCustomParam("useOrgId", useOrgId);
        // The close callback goes to the calling plugin under its own actionId, not to this
        // plugin.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);

    }

    /**
     * Returns false only for a KDBizException from FAFIndexDynamicObject.create; any other
     * exception type propagates to openBy's caller.
     */
    private static boolean validField(IFormView view, Object pkValue){

        try {
            FAFIndexDynamicObject.create(pkValue);
        } catch (KDBizException ex){
            view.showErrorNotification(ex.getMessage());
            return false;
        }
        return true;
    }


    @Override
    public void registerListener(EventObject evt) {
        addItemClickListeners("toolbarap");
        // The click on valuetext drives click(); the F7 listeners below send the index, dimension
        // and comparison-type lookups to beforeF7Select.
        addClickListeners("valuetext");
        ((BasedataEdit) this.getControl(F_FASINDEX)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_E_DIMENSION)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_E_COMPARETYPE)).addBeforeF7SelectListener(this);
    }



    // region 事件监听

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        try{
            String key = event.getProperty().getName();
            switch (key) {
                // 比较符
                case F_E_COMPARETYPE:
                    // Reads the dimension from the grid row the lookup was opened on, so each row
                    // gets its own comparison-type list.
                    Object value = this.getModel().getValue(F_E_DIMENSION, event.getRow());
                    if(value instanceof DynamicObject){
                        Index index = BusinessDynamicFactory.createIndex(this.getModel().getValue("fasindex_id"));
                        Dimension dimension = Dimension.create(((DynamicObject) value).getPkValue());
                        // 判断当前维度是否为模型的必要维度：组织
                        if(index.getOrg().equals(dimension)){
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{
                                            "0",
                                            "2",
                                            "A"
                                    }
                            ));
                            // break leaves the switch, so the general 0/2 filter further down is
                            // not added as well.
                            break;
                        }
                        // 判断当前维度是日期维度
                        if(dimension.isDate()){
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{
                                            "0"
                                    }
                            ));
                            break;
                        }
                        event.addCustomQFilter(new QFilter("number", "in", new String[]{
                                        "0",
                                        "2"
                                }
                        ));
                    }else{
                        // With no dimension chosen, the lookup still opens but offers only code 0,
                        // and a tip asks for the dimension first.
                        event.addCustomQFilter(new QFilter("number", "in", new String[]{
                                "0"
                        }));
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "FAFIndexTestRptPlugin_1", "macc-faf-formplugin", new Object[0]));
                    }

                    break;
                // 指标
                case F_FASINDEX:
                    ((ListShowParameter) event.getFormShowParameter()).setUseOrgId(getUseOrg());
                    break;
                // 维度
                case F_E_DIMENSION:

                    DynamicObject dy = this.getFasindex();
                    if(dy == null){
                        // No index means no dimension list can be built; getFasindex has already
                        // shown the tip.
                        event.setCancel(true);
                        break;
                    }
                    // 维度限定范围
                    List<Object> pkIds = FAFIndexBusinessHelper.loadAllDimensionIds(dy.getPkValue());
                    // 去掉已选择的维度
                    pkIds.removeAll(this.getDimensionSettingIds());

                    event.getCustomQFilters().add(new QFilter("id", "in", pkIds));
                    break;
                default:
                    break;
            }
        } catch (Exception ex){
            // Any failure while preparing a lookup cancels it and shows the exception rather than
            // opening an unfiltered list.
            event.setCancel(true);
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try{
            Object pkValue = this.getView().getFormShowParameter().getCustomParam(P_FASINDEX);
            // A missing key or 0L counts as no index. Otherwise the field is filled and then
            // locked, so the grid can't be rebuilt against a different index.
            if(pkValue != null && !pkValue.equals(0L)){
                this.getModel().setValue(F_FASINDEX, pkValue);
                this.getView().setEnable(Boolean.FALSE, F_FASINDEX);
                this.initSetting();
            }
        }catch (Exception ex){
            ViewHelper.showNotification(this.getView(), ResManager.loadKDString("指标配置错误：", "FAFIndexTestRptPlugin_11", "macc-faf-formplugin", new Object[0]), ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first change entry is read; its row index is used in the dimension branch,
        // while the other branches use the grid's current row.
        ChangeData changeData = e.getChangeSet()[0];

        if(F_E_VALUETEXT.equals(name)){
            // Emptying the display text also clears the stored ids, so no hidden filter stays on
            // the row.
            if(StringUtils.isEmpty(Objects.toString(changeData.getNewValue(), ""))){
                int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
                model.setValue(F_E_VALUEIDS, null, rowIndex);
            }
        }else if(F_FASINDEX.equals(name)){
            // A new index rebuilds the whole grid and the formula fields.
            initSetting();
        }else if(F_E_COMPARETYPE.equals(name)){
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
            // Stored values have a different format for each comparison type, so changing the type
            // clears both the text and the ids.
            model.setValue(F_E_VALUETEXT, null, rowIndex);
            model.setValue(F_E_VALUEIDS, null, rowIndex);
        }else if(F_E_DIMENSION.equals(name)){
            int rowIndex = changeData.getRowIndex();
            // A newly chosen dimension starts again from the in-list comparison with no values.
            this.getModel().setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_IN_0.getId(), rowIndex);
            this.getModel().setValue(F_E_VALUETEXT, null, rowIndex);
            this.getModel().setValue(F_E_VALUEIDS, null, rowIndex);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if("baritemapqing".equals(args.getOperateKey())){
            if (args.getOperationResult().isSuccess()) {
                // Each action builds a fresh ReportQueryParam and runs only if the operation
                // succeeded; verifyQuery then fills it from the current model, not from the last
                // report query.
                openQingPage(new ReportQueryParam());
            }
        }else if("clearcache".equals(args.getOperateKey())){
            if (args.getOperationResult().isSuccess()) {
                clearCalculateCache(new ReportQueryParam());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();

        IDataModel model = this.getModel();
        if(F_E_VALUETEXT.equals(key)){
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
            // The stored ids are passed to the pickers so the current selection appears
            // preselected.
            String valueids = (String)model.getValue(F_E_VALUEIDS, rowIndex);

            Object pkvalue = model.getValue(F_E_DIMENSION+ "_id", rowIndex);
            // A basedata field with nothing selected can read as 0L, so that is treated the same
            // as null.
            if(pkvalue == null || pkvalue.equals(0L)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "FAFIndexTestRptPlugin_1", "macc-faf-formplugin", new Object[0]) );
                return;
            }

            Object value = this.getECompareType();
            // In-list and not-in-list open the same value picker; the matching comparison opens
            // the variable dialog. Any other code, or no code, does nothing.
            if(FAFParamsCompareEnum.COMPARE_IN_0.eq(value) ||
                    FAFParamsCompareEnum.COMPARE_NOT_IN_2.eq(value)){
                this.showFilterForm(pkvalue, valueids);
            } else if(FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(value)){
                this.doCompareTypeByMatching(pkvalue, valueids);
            }

        }
    }

    /**
     * 等于匹配变量
     */
    private void doCompareTypeByMatching(Object pkvalue, String valueids){

        // requireNonNull throws when no index is selected; getFasindex has already shown its tip
        // by then.
        FAFIndexDynamicObject fobject = FAFIndexDynamicObject.create(Objects.requireNonNull(this.getFasindex()).getPkValue());
        FAFIndex root = fobject.getRoot();
        DynamicObject dimOrg = root.getDimensionOrg();
        // Matching variables are offered only when the row's dimension is the org dimension of the
        // index's root.
        if(pkvalue.equals(dimOrg.getPkValue())){
            FAFDialogMatchVariablePlugin.openBy(this, valueids, ACTION_SET_MATCH_VAR);
        }else{
            getView().showTipNotification(ResManager.loadKDString("暂无支持该类型维度的匹配变量。", "FAFIndexTestRptPlugin_2", "macc-faf-formplugin", new Object[0]));
        }
    }

    /**
     * 等于区间日期
     */
    private void doCompareTypeByBetweenAnd(Object pkvalue, String valueids){
        // The current value is passed on so the dialog opens with the stored date range.
        FAFDialogDateRangePlugin.openBy(this, valueids, ACTION_SET_DATERANGE);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();

        // Every branch needs non-null return data and writes into the grid's current row, the row
        // whose value text was clicked.
        if(ACTION_SETFILTER.equals(actionId) && e.getReturnData() != null){
            ListSelectedRowCollection data = (ListSelectedRowCollection) e.getReturnData();
            if(data == null || data.isEmpty()){
                return;
            }
            // Joins the names and the primary keys with a trailing comma each time. The empty
            // check above ensures there is one comma to drop. For example, rows A(101) and B(102)
            // give text "A,B" and ids "101,102".
            StringBuilder nameBuilder = new StringBuilder();
            StringBuilder idBuilder = new StringBuilder();
            for(ListSelectedRow row : data){
                nameBuilder.append(row.getName()).append(',');
                idBuilder.append(row.getPrimaryKeyValue()).append(',');
            }

            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);

            IDataModel model = this.getModel();
            model.setValue(F_E_VALUETEXT, nameBuilder.subSequence(0, nameBuilder.length()-1), rowIndex);
            model.setValue(F_E_VALUEIDS, idBuilder.subSequence(0, idBuilder.length()-1), rowIndex);

        }else if(ACTION_SETFILTER_TEXT.equals(actionId) && e.getReturnData() != null){
            String text = (String) e.getReturnData();
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
            // Free text has no separate id, so the same string is stored as both value and display
            // text.
            this.getModel().setValue(F_E_VALUEIDS, text, rowIndex);
            this.getModel().setValue(F_E_VALUETEXT, text, rowIndex);
        }else if(ACTION_SETFILTER_ENUMS.equals(actionId) && e.getReturnData() != null){
            Object returnData = e.getReturnData();
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
            // The enum picker returns a map with "value" and "text"; any other return type leaves
            // the row as it is.
            if(returnData instanceof Map){
                Map<String, String> map = FAFUtils.cast(returnData);
                this.getModel().setValue(F_E_VALUEIDS, map.get("value"), rowIndex);
                this.getModel().setValue(F_E_VALUETEXT, map.get("text"), rowIndex);
            }
        }else if(ACTION_SET_MATCH_VAR.equals(actionId) && e.getReturnData() != null){
            String systemvariable = (String) e.getReturnData();

            // The variable code is stored as the value, and the enum's caption is shown as text.
            FAFSystemVariableEnum variableEnum = FAFSystemVariableEnum.getEnum(systemvariable);
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
            this.getModel().setValue(F_E_VALUEIDS, systemvariable, rowIndex);
            this.getModel().setValue(F_E_VALUETEXT, variableEnum.getCaption(), rowIndex);

        }else if(ACTION_SET_DATERANGE.equals(actionId) && e.getReturnData() != null){
            FAFDateRange dateRange = (FAFDateRange)e.getReturnData();
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
            // Stores the date range's own string form and its readable text.
            this.getModel().setValue(F_E_VALUEIDS, dateRange.getDateRange(), rowIndex);
            this.getModel().setValue(F_E_VALUETEXT, dateRange.getShowText(), rowIndex);
        }
    }

    /**清缓存*/
    private void clearCalculateCache(ReportQueryParam queryParam){

        // verifyQuery fills the query's custom params from the form, and buildFasIndex then reads
        // them to find which cache to clear.
        boolean verifyQuery = this.verifyQuery(queryParam);
        if(!verifyQuery){
            return;
        }
        FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
        FAFCalcCacheServiceHelper.clearCache(fasIndex);
    }

    /**
     * 轻分析
     */
    private void openQingPage(ReportQueryParam queryParam){

        boolean verifyQuery = this.verifyQuery(queryParam);
        if(!verifyQuery){
            return;
        }
        Map<String, Object> customParam = queryParam.getCustomParam();
        // params is the in-list map from fillDimensionSetting: dimension id to the selected
        // values.
        Map<Long, Object[]> params = FAFUtils.cast(customParam.get("params"));
        String comparisontype = (String) customParam.get("comparisontype");

        FAFIndexDynamicObject fobject = FAFIndexDynamicObject.create(customParam.get("pkValue"));
        // The index is calculated with the selected values before the loop below blanks them.
        FAFIndex fasIndex = fobject.calculate(params, comparisontype);

        // 必要维度：组织
        DynamicObject dimensionOrg = fasIndex.getDimensionOrg();
        // The tip text covers the case where no single org dimension comes out of calculate; light
        // analysis can't open without one.
        if(dimensionOrg == null){
            this.getView().showTipNotification(ResManager.loadKDString("当前指标参与计算的分析模型的必要维度“组织”不同，无法进入轻分析。", "FAFIndexTestRptPlugin_3", "macc-faf-formplugin", new Object[0]));
            return;
        }

        List<Map<String, Object>> matchs = FAFUtils.cast(customParam.get("matchs"));
        if(matchs != null){
            // 只保留匹配变量
            matchs.removeIf(map -> !FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(map.getOrDefault("comparetype", "")));
        }

        // put on keys that already exist does not change the key set, so it can be updated while
        // iterating. Each dimension's values are replaced by an empty array, except the period
        // dimension when the index needs a period, which keeps its values.
        Set<Long> dimensionIds = params.keySet();
        boolean seletedOrg = false;
        for(Long dimensionId : dimensionIds){
            if(fasIndex.needPeriod()){
                // 把周期维度减掉
                DynamicObject period = fasIndex.getDimensionPeriod();
                if(dimensionId.equals(period.getPkValue())){
                    continue;
                }
            }
            if(dimensionId.equals(dimensionOrg.getPkValue())){
                seletedOrg = true;
            }
            params.put(dimensionId, new Object[0]);
        }
        // The grid must contain a row for the org dimension, otherwise the jump is refused and the
        // dimension is named in the tip.
        if(!seletedOrg){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("进入轻分析要求维度设置添加维度“%s”。", "FAFIndexTestRptPlugin_4", "macc-faf-formplugin", new Object[0]), dimensionOrg.getString("name")));
            return;
        }
        // Writes the blanked map back into the custom params that buildFsp reads.
        customParam.put("params", params);
        FormShowParameter parameter = FAFIndexQingDataProvider.buildFsp(queryParam, Objects.requireNonNull(this.getFasindex()).getPkValue());
        this.getView().showForm(parameter);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returns false when no index or no comparison type is set. After that, comparisontype,
        // pkValue and includeProcess are stored whatever fillDimensionSetting returns, and its
        // result decides the outcome.
        DynamicObject dy = this.getFasindex();
        if(dy == null){
            return false;
        }
        String comparisontype = (String)this.getModel().getValue(F_COMPARISONTYPE);
        if(comparisontype == null){
            return false;
        }

        Map<String, Object> customParam = queryParam.getCustomParam();

        boolean fill = this.fillDimensionSetting(customParam);
        customParam.put("comparisontype", comparisontype);
        customParam.put("pkValue", dy.getPkValue());

        Boolean includeProcess = (Boolean)this.getModel().getValue(F_INCLUDEPROCESS);
        // Stored as the string "true" or "false", not as a Boolean.
        customParam.put("includeProcess", includeProcess.toString());

        return fill;
    }

    /**
     * Builds the filter maps from the grid, keyed by dimension id in row order. Rows with no
     * dimension, or with a comparison type not handled below, add nothing. An empty matching value
     * stops at once with a tip and returns false, and customParam is left without params, notIn or
     * matchs.
     */
    private boolean fillDimensionSetting(Map<String, Object> customParam){
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_PARAMS);
        Map<Long, Object[] > inMap = new LinkedHashMap<>(entrys.size());
        Map<Long, Object[]> notInMap = new LinkedHashMap<>(entrys.size());
        // 记录匹配变量
        List<Map<String, Object>> matchs = new ArrayList<>(2);

        for(DynamicObject entry: entrys){
            DynamicObject dimension = entry.getDynamicObject(F_E_DIMENSION);
            if(dimension == null){
                continue;
            }
            // The comparison type is read as the code of the referenced basedata.
            String compareType = entry.getString(F_E_COMPARETYPE + ".number");
            if(FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)){
                inMap.put(dimension.getLong("id"), this.parseFEvalueIds(entry));
            }else if(FAFParamsCompareEnum.COMPARE_NOT_IN_2.eq(compareType)){
                // Not-in-list records the dimension in the in-list map with no values, and the
                // excluded values go to notInMap.
                inMap.put(dimension.getLong("id"), new String[0]);
                notInMap.put(dimension.getLong("id"), this.parseFEvalueIds(entry));
            }else if(FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)){
                // Date-range rows add the dimension with no in-list values and carry the parsed
                // range in a match entry.
                inMap.put(dimension.getLong("id"), new String[0]);
                Map<String, Object> match = new HashMap<>(3);
                match.put("dimensionid", dimension.getLong("id"));
                match.put("comparetype", compareType);
                match.put("variable", this.parseFEvalueIds(entry));
                matchs.add(match);
                inMap.put(dimension.getLong("id"), new String[0]);
            }else if(FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)){
                String matchvariable = entry.getString(F_E_VALUEIDS);
                // A matching row must have a variable code; it is wrapped in a one-element array
                // so all match entries keep "variable" as an array.
                if(StringUtils.isNotEmpty(matchvariable)){
                    inMap.put(dimension.getLong("id"), new String[0]);
                    Map<String, Object> match = new HashMap<>(3);
                    match.put("dimensionid", dimension.getLong("id"));
                    match.put("comparetype", compareType);
                    match.put("variable", new Object[]{matchvariable});
                    matchs.add(match);
                }else{
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("维度“%s”匹配变量的值不能为空。", "FAFIndexTestRptPlugin_5", "macc-faf-formplugin", new Object[0]), dimension.getString("name")));
                    return false;
                }
            }

        }
        customParam.put("params", inMap);
        customParam.put("notIn", notInMap);
        customParam.put("matchs", matchs);
        return true;
    }

    private Object[] parseFEvalueIds(DynamicObject entry){
        // Drops one leading comma, then splits on commas. For example, ",101,102" gives
        // ["101","102"], and "101," gives ["101"] because String.split drops trailing empty
        // strings. Empty or null text gives an empty array.
        String text = entry.getString(F_E_VALUEIDS);
        String[] split;
        if(StringUtils.isNotEmpty(text)){
            if(text.startsWith(",")){
                text = text.substring(1);
            }
            split = text.split(",");
        }else {
            split = new String[0];
        }

        return split;
    }

    /**
     * 返回比较符描述
     * @param comparisonTypes
     *  逗号分割
     */
    private String getComparisontypeDesc(String comparisonTypes){
        // Empty pieces are skipped, so "a,,b" maps only a and b to their descriptions, which are
        // joined again with commas.
        String[] split = comparisonTypes.split(",");
        return Stream.of(split)
                .filter(StringUtils::isNotEmpty)
                .map(s -> FAFComparisonEnum.getEnum(s).getDescription())
                .collect(Collectors.joining(","));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The success log is written only when an index is selected; it records the index number
        // and the readable comparison types.
        DynamicObject index = this.getFasindex();
        String str = (String)this.getModel().getValue(F_COMPARISONTYPE);
        if (index != null) {
            OpLogProxy.create(this.getView().getEntityId())
                .setOpName("refresh", ResManager.loadKDString("指标试计算", "FAFIndexTestRptPlugin_6", "macc-faf-formplugin",new Object[0]))
                .setOpDesc(new MultiLangEnumBridge(
                        ResManager.loadKDString("试计算成功。指标：%1$s，值类型：%2$s。", "FAFIndexTestRptPlugin_10", "macc-faf-formplugin", new Object[0]),
                        "FAFIndexTestRptPlugin_10", "macc-faf-formplugin"), new String[]{index.getString("number"), getComparisontypeDesc(str)})
                .saveLog();

        }
    }

    public void packageData(PackageDataEvent e) {
        // Only report-column cells are checked; for decimal columns or BigDecimal values, a zero
        // or null value is shown as "#DIV/0!" instead of a number.
        if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {

            String fieldType = ((ReportColumn)e.getSource()).getFieldType();
            String key = ((ReportColumn)e.getSource()).getFieldKey();
            Object value = e.getRowData().get(key);
            if ("decimal".equals(fieldType) || value instanceof BigDecimal) {
                BigDecimal bigDecimalVal = (BigDecimal)value;

                if (BigDecimal.ZERO.equals(bigDecimalVal) || value == null) {
                    e.setFormatValue("#DIV/0!");
                }
            }

        }
    }

    /**
     * Gives each row's raw dimension id in grid order, with null for rows that have no dimension
     * yet.
     */
    private List<Object> getDimensionSettingIds(){
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_PARAMS);
        return (List<Object>) entrys.stream()
                .map(dynamicObject ->dynamicObject.get(F_E_DIMENSION+"_id"))
                .collect(Collectors.toList());
    }

    private DynamicObject getFasindex(){
        // Shows a tip every time it returns null, so callers that get null just stop without a
        // message of their own.
        DynamicObject dy = (DynamicObject) this.getModel().getValue(F_FASINDEX);
        if(dy == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“指标”。", "FAFIndexTestRptPlugin_8", "macc-faf-formplugin", new Object[0]));
            return null;
        }
        return dy;
    }

    // region 维度初始化

    private void initSetting(){
        // The grid is rebuilt first, then the formula fields for the same index.
        this.initDimensionSetting();
        this.initFormulaInfo();
    }

    /**
     * 初始化维度
     */
    private void initDimensionSetting(){
        // The raw id is read before the grid and the necessary-org field are cleared, so a missing
        // index leaves both empty.
        Object obj = this.getModel().getValue(F_FASINDEX + "_id");
        this.getModel().deleteEntryData(ENTRY_PARAMS);
        this.getModel().setValue("necessityorg", null);
        if(obj != null && !obj.equals(0L)){

            // The org, the period and the row values below are set between beginInit and endInit;
            // endInit and updateView run in both cases to refresh the grid.
            this.getModel().beginInit();

            Index index = BusinessDynamicFactory.createIndex(obj);
            this.getModel().setValue("necessityorg", index.getOrg().getPkValue());
            // 加载指标必要维度周期信息
            this.getModel().setValue("necessityperiod", index.getPeriod().getPkValue());

            List<Dimension> dimensions = index.getDimensions();
            // Creates one row per index dimension, in the index's order, and each row starts with
            // the in-list comparison.
            int[] newRows = this.getModel().batchCreateNewEntryRow(ENTRY_PARAMS, dimensions.size());

            for(int i=0; i<newRows.length; i++){
                this.getModel().setValue(F_E_DIMENSION, dimensions.get(i).getPkValue(), newRows[i]);
                this.getModel().setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_IN_0.getId(), newRows[i]);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_PARAMS);
    }

    /**
     * 加载公式信息
     */
    private void initFormulaInfo(){
        DynamicObject index = this.getFasindex();
        // Only a composite index shows its formula, translated with its system id, and its
        // description; for any other index, or none, both fields are hidden.
        if(index != null && FAFIndexCategoryEnum.COMPOSITE == FAFIndexCategoryEnum.getEnum(index.getString("category"))){
            Long systemId = (Long)index.get("system_id");
            this.getModel().setValue("formulatranslation", FAFFormulaCalculationDataHelper.translateFormulaExpression(index.getString("indexformula"), systemId));
            this.getModel().setValue("formuladesc", index.getString("indexformuladesc"));
        }else{
            this.getView().setVisible(Boolean.FALSE, "formulatranslation");
            this.getView().setVisible(Boolean.FALSE, "formuladesc");
        }
    }

    /**
     * 根据维度类型展示选择值界面
     * @param pkvalue
     *  维度pkid
     */
    public void showFilterForm(Object pkvalue, String valueids){

        // The picker depends on the dimension type. Basedata opens a multi-select list on its base
        // entity, and assistant data opens one on bos_assistantdata_detail, both with the
        // dimension's own filter. Enums open a combo with the current selection. Other types get a
        // text input and dates a date-range dialog. Any remaining type opens nothing.
        Dimension dimension = Dimension.create(pkvalue);
        FAFDimensionTypeEnum dimensiontype = dimension.getDimensiontype();

        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            //基础资料
            QFilter qFilter = dimension.getOriginQFilter(true);
            this.showF7FilterForm(dimension.getBaseEntityNumber(), qFilter, valueids);
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            //辅助资料
            this.showF7FilterForm("bos_assistantdata_detail", dimension.getOriginQFilter(true), valueids);
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("items", FAFDimensionHelper.getValueMapItems(dimension.getDynamic()));
            map.put("seleted", valueids);
            //枚举
            FAFInputComboFormPlugin.openBy(this, dimension.getName(), map, ACTION_SETFILTER_ENUMS);
        } else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            // 文本框
            FAFInputTextFormPlugin.openBy(this, dimension.getName(), ACTION_SETFILTER_TEXT);
        } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            // 日期范围选择控件
            this.doCompareTypeByBetweenAnd(pkvalue, valueids);
        }
    }

    /**
     * 打开基础资料选择界面
     */
    private void showF7FilterForm(String baseEntityId, QFilter qFilter, String pkIdsText){

        // Multi-select list preselected from the stored ids; its result comes back through
        // ACTION_SETFILTER.
        ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityId, true, pkIdsText);
        if (qFilter != null) {
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }
        lsp.setCloseCallBack(new CloseCallBack(this, ACTION_SETFILTER));
        getView().showForm(lsp);
    }

    // endregion 维度初始化

    /**
     * 获取使用组织
     */
    private long getUseOrg() {
        // Uses the useOrgId passed by openBy, or the current request's org when the form was
        // opened without one.
        Object useOrgId = this.getView().getFormShowParameter().getCustomParams().get("useOrgId");
        if(useOrgId == null){
            return RequestContext.get().getOrgId();
        }else{
            return Long.parseLong((String)useOrgId);
        }
    }

    /**
     * 获取当前选择值比较符
     */
    private String getECompareType(){
        Object value = this.getModel().getValue(F_E_COMPARETYPE);
        // Returns the code of the comparison-type basedata, or null when the field holds no
        // DynamicObject.
        if(value instanceof DynamicObject){
            return ((DynamicObject) value).getString("number");
        }
        return null;
    }

    // endregion
}
