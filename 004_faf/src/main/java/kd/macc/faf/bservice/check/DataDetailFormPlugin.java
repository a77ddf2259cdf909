/*
 * Drives the report page that lists the data rows failing one check condition of a data check
 * report, and lets the user adjust them, mark them as passed or analyse them. beforeQuery turns
 * the check condition in the page's custom params into a QFilter and default filter items.
 * processRowData stores the ids of the processed rows as a cached data set under the page-cache
 * key idDataSet. afterQuery recounts the failing rows, writes the result to the parent report row
 * and restyles the summary card. Grid selections are resolved to data ids through that cached id
 * set, which feeds both the adjustment bill form and the mark-pass batch update, and refresh drops
 * the cached id so the next query rebuilds it.
 */
package kd.macc.faf.bservice.check;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.XDbCustomizedOutput;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.algox.XSQLBuilderType;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.dataquery.dto.FAFDataQueryModelDTO;
import kd.macc.faf.dataquery.func.DataDetailMarkPassMapFunction;
import kd.macc.faf.dataquery.query.PADataReviewHelper;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.mservice.ModelCommonServiceHelper;

/**
 * @Desc: 数值校验-校验异常列表
 */
public class DataDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Key strings used throughout this class as filter item names, query custom-param keys and
     * control or operation keys.
     */
    public static final String ANA_SYSTEM = "anasystem";

    public static final String ANA_MODEL = "anamodel";

    public static final String BD_PERIOD = "bdperiod";

    public static final String ORG = "org";

    public static final String DATA_TYPE = "datatype";

    public static final String DETAIL_IDS = "detailids";

    public static final String TIPS_INFO = "tipsinfo";

    public static final String TIPS = "tips";

    public static final String EXPORT_EXCEL = "exportexcel";

    public static final String DATA_ADJUST = "dataadjust";

    public static final String MARK_PASS = "markpass";

    public static final String ADJUST_COUNT = "adjustcount";

    public static final String RULE_CONDITION = "rulecondition";

    public static final String REPORT_ENTRY = "reportentry";

    public static final String PROMPT_MODE = "promptmode";

    public static final String TIPS_TEXT = "tipstext";

    public static final String QING_ANALYSIS = "qinganalysis";

    public static final String CONDITION_FIELD = "conditionfield";

    public static final String SELECT_ALL = "selectall";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Grid hyperlinks go to hyperLinkClick; toolbar item clicks and clicks on the adjustcount
        // label are also registered, and the label is handled in click.
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners(ADJUST_COUNT);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IReportView view = this.getView();
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // validToUse is called before the switch, so every operation key goes through this model
        // check, including refresh and selectall.
        ModelBusinessDynamic businessDynamic = getModelBusinessDynamic();
        businessDynamic.validToUse();
        switch (keyName) {
            case DATA_ADJUST:
                generateAdjustBills();
                break;
            case MARK_PASS:
                ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
                AbstractGrid.GridState entryState = reportList.getEntryState();
                int[] selectedRows = entryState.getSelectedRows();
                // Stops when neither individual rows nor select-all is set, since afterDoOperation
                // needs one of the two to build its id list.
                if (selectedRows.length == 0 && !entryState.isSelectAllRows()) {
                    view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DataDetailFormPlugin_2", "macc-faf-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Two-pass confirmation: the first call shows an OK/Cancel box that carries this
                // operation under the callback id contentChange, then cancels. The operation
                // continues only when its sourceName parameter is MessageCallBackType, and the
                // marking itself then happens in afterDoOperation.
                if (!"MessageCallBackType".equals(operateInfo.getParameter().get("sourceName"))) {
                    operateInfo.getOption().removeVariable("ishasright");
                    this.getView().showConfirm(ResManager.loadKDString("标记通过后的数据在对应的校验条件执行时将视为通过，请确认是否继续。", "DataDetailFormPlugin_0", "macc-faf-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("contentChange", operateInfo));
                    args.setCancel(true);
                    return;
                }
                break;
            case QING_ANALYSIS:
                view.showForm(DataDetailQingDataProvider.buildFsp(this.getQueryParam()));
                break;
            case SELECT_ALL: {
                ReportList reportListTmp = (ReportList) getView().getControl("reportlistap");
                // Acts as a toggle: pressing it while all rows are selected clears the selection
                // instead of selecting again.
                if (reportListTmp.getEntryState().isSelectAllRows()) {
                    reportListTmp.clearSelection();
                }
                else {
                    reportListTmp.selectAllRows();
                }
                break;
            }
            case "refresh":
                // 重置ID数据集，重新查询时，获取得到最新的ID，用于定位
                getPageCache().remove("idDataSet");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Opens the adjustment bill list filtered to the bills of this model, org, period and
        // check condition. The four custom params read below must be present, since calling
        // toString on a missing one throws NullPointerException.
        if (ADJUST_COUNT.equals(source.getKey())) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("pa_dataadjust");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("id", "in", getAdjustIdsOfCurrentCondition())), null));
            lsp.setCustomParam("isDataCheck", "true");// 自定义参数，isDataCheck为true则是数据校验进入调整单列表
            lsp.setCustomParam("analysissystem", formShowParameter.getCustomParam("systemId").toString());
            lsp.setCustomParam("analysismodel", formShowParameter.getCustomParam("modelId").toString());
            lsp.setCustomParam("period", formShowParameter.getCustomParam("checkperiod").toString());
            lsp.setCustomParam("createorg", formShowParameter.getCustomParam("checkorg").toString());
            getView().showForm(lsp);
        }
    }

    /**
     * 构建调整单数据
     */
    private void generateAdjustBills() {
        // Uses only the explicitly selected row indices; when none are selected, getToAdjustBills
        // falls back to the first 5000 cached ids.
        AbstractGrid.GridState entryState = ((ReportList) getControl("reportlistap")).getEntryState();
        Object[][] toAdjustBills = getToAdjustBills(entryState.getSelectedRows());
        // null covers both the case where nothing loads and a failure inside getToAdjustBills,
        // which has already shown the exception message, so the user may see both notifications.
        if (toAdjustBills == null) {
            getView().showTipNotification(ResManager.loadKDString("不存在可以调整的数据。", "DataDetailFormPlugin_8", "macc-faf-formplugin"));
            return;
        }

        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("pa_dataadjust");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);    // 进入新增单据界面
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 传递组织/期间/方案/模型参数
        billShowParameter.setCustomParam("customParamOrgId", formShowParameter.getCustomParam("checkorg").toString());
        billShowParameter.setCustomParam("customParamPeriodId", formShowParameter.getCustomParam("checkperiod").toString());
        billShowParameter.setCustomParam("customParamAnaSysId", formShowParameter.getCustomParam("systemId").toString());
        billShowParameter.setCustomParam("customParamAnaModelId", formShowParameter.getCustomParam("modelId").toString());

        billShowParameter.setCustomParam("ANALYSISMODELPK", formShowParameter.getCustomParam("modelId").toString());
        // 传递校验条件参数
        billShowParameter.setCustomParam("checkconditionid", ((JSONObject) formShowParameter.getCustomParam("reportEntry")).getString("checkconditionid"));

        // Each inner array is one pre-adjustment row in the column layout built by
        // getToAdjustBills.
        billShowParameter.setCustomParam("entry_data", toAdjustBills);
        getView().showForm(billShowParameter);
    }

    /**
     * Turns grid rows into rows for a new adjustment bill. Selected indices are resolved to data
     * ids through the cached id set, the full records are loaded, and each record is flattened
     * into an array of dimension values followed by ordinary measures. Returns null when no record
     * loads, or on any exception after showing its message.
     */
    private Object[][] getToAdjustBills(int[] selectedRows) {
        try {
            // 缓存ID数据集 避免重复构建导致跟明细数据不匹配
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(getPageCache().get("idDataSet"));

            Object[] selectIds;
            if (ArrayUtils.isNotEmpty(selectedRows)) {
                // Reads one contiguous window from the first to the last selection and picks rows
                // from it, so the cache is read only once. The arithmetic treats grid indices as
                // one-based: selection {3,5} reads a window starting at cache row 2 with length 3,
                // then takes offsets 0 and 2, which are cache rows 2 and 4.
                List<Row> list = cacheDataSet.getList(selectedRows[0] - 1, selectedRows[selectedRows.length - 1] - selectedRows[0] + 1);
                List<Row> selectList = new ArrayList<>(selectedRows.length);
                for (int index : selectedRows) {
                    selectList.add(list.get(index - selectedRows[0]));
                }
                selectIds = selectList.stream().map(row -> row.getLong("id")).toArray();
            }
            else {
                // 全选 最大5000条
                selectIds = cacheDataSet.getList(0, 5000).stream().map(row -> row.getLong("id")).toArray();
            }

            Object modelPkvalue = getView().getFormShowParameter().getCustomParams().get("modelId");
            DataSyncModel syncModel = BusinessDynamicFactory.createDataSyncModel(modelPkvalue);

            // Records come back as a map keyed by id, so the bill rows follow the map's value
            // order, which need not match the selection order.
            Map<Object, DynamicObject> rowDataMap = BusinessDataServiceHelper.loadFromCache(selectIds, syncModel.getEntitynumber());

            if (CollectionUtils.isEmpty(rowDataMap))
                return null;

            // 需要处理维度/指标 生成数据结构
            Map<String, DynamicObject[]> columnMap = FAFAnalysisModelHelper.queryDimensionAndMeasureById(syncModel.getPkValue());
            DynamicObject[] dims = columnMap.get("dimensionmapentry");
            // Only measures whose measuretype maps to ORDINARY are carried over; measures of any
            // other type get no column.
            DynamicObject[] meas = Arrays.stream(columnMap.get("measuremapentry")).filter(mea -> MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(mea.getString("measuretype"))).toArray(DynamicObject[]::new);


            List<DynamicObject> rows = new ArrayList<>(rowDataMap.values());
            Object[][] data = new Object[rows.size()][];

            for (int i = 0; i < rows.size(); i++) {
                // The row layout is sequence, label, dimensions, measures, one empty cell, then
                // the id, so the width is dims + measures + 4. For example, 3 dimensions and 2
                // measures give 9 cells: 0 and 1 are fixed, 2 to 4 hold the dimensions, 5 and 6
                // the measures, 7 stays empty and 8 holds the id.
                data[i] = new Object[meas.length + dims.length + 4];
                // Sequence numbers are one-based strings.
                data[i][0] = String.valueOf(i + 1);
                data[i][1] = ResManager.loadKDString("调整前", "DataDetailFormPlugin_11", "macc-faf-formplugin");

                DynamicObject row = rows.get(i);
                for (int i1 = 0; i1 < dims.length; i1++) {
                    String dimNumber = dims[i1].getString("number");
                    Object o = row.get(dimNumber);
                    // Reference values are reduced to their id, so the array holds only plain
                    // values.
                    if (o instanceof DynamicObject) {
                        data[i][i1 + 2] = ((DynamicObject) o).get("id");
                    }
                    else if (o instanceof Date) {
                        // 日期用时间戳Long记录
                        data[i][i1 + 2] = ((Date) o).getTime();
                    }
                    else {
                        data[i][i1 + 2] = o;
                    }
                }

                for (int i2 = 0; i2 < meas.length; i2++) {
                    String meaNumber = meas[i2].getString("number");
                    data[i][i2 + dims.length + 2] = row.get(meaNumber);
                }
                data[i][meas.length + dims.length + 2] = "";
                data[i][meas.length + dims.length + 3] = row.get("id");
            }
            return data;
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        IReportView view = this.getView();
        // Runs after the confirmed mark-pass operation. It resolves the selection to data ids
        // through the cached id set, writes the mark through markPass, and on success refreshes so
        // that afterQuery recounts the failing rows.
        if (MARK_PASS.equals(operate.getOperateKey())) {
            try {
                // 从页面环境缓存中拿缓存dataset的cacheid
                String cacheId = getPageCache().get("idDataSet");
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);

                ReportList reportList = (ReportList) view.getControl("reportlistap");
                AbstractGrid.GridState entryState = reportList.getEntryState();
                int[] selectedRows = entryState.getSelectedRows();

                List<Row> selectList = new ArrayList<>(selectedRows.length);
                // Select-all takes every row of the cached id set, whatever its size, unlike the
                // 5000-row cap used for adjustment bills.
                if (entryState.isSelectAllRows()) {
                    int rowCount = cacheDataSet.getRowCount();
                    selectList = cacheDataSet.getList(0, rowCount);
                }
                else if (selectedRows.length > 0) {
                    // Same windowed read and one-based index mapping as in getToAdjustBills.
                    List<Row> list = cacheDataSet.getList(selectedRows[0] - 1, selectedRows[selectedRows.length - 1] - selectedRows[0] + 1);
                    for (int index : selectedRows) {
                        selectList.add(list.get(index - selectedRows[0]));
                    }
                }

                List<Long> dataIds = selectList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

                Map<String, Object> rspParams = view.getFormShowParameter().getCustomParams();

                DynamicObject anaModel = FAFAnalysisModelHelper.loadAnalysisModel(rspParams.get("modelId"));
                ModelBusinessDynamic businessDynamic = getModelBusinessDynamic();
                businessDynamic.validToUse();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessDynamic.getTableNumber());

                JSONObject reportEntry = (JSONObject) rspParams.get("reportEntry");
                // The checkconditionid identifies which condition the mark applies to; markPass
                // blocks until the batch job reports back.
                boolean markPass = markPass(dataIds, reportEntry.getLong("checkconditionid"), dataEntityType.getName(), anaModel.getString("tablename"));

                if (markPass) {
                    // 刷新报表，重新统计不通过数量
                    view.invokeOperation("refresh");
                    view.showSuccessNotification(ResManager.loadKDString("标记成功。", "DataDetailFormPlugin_1", "macc-faf-formplugin"));
                }
                else {
                    view.showErrorNotification(ResManager.loadKDString("标记失败。", "DataDetailFormPlugin_6", "macc-faf-formplugin"));
                }
            } catch (Exception e) {
                view.showErrorNotification(e.getMessage());
            }
        }
    }

    /**
     * 设置默认查询参数、方案，模型，组织，期间参数代入
     *
     * @param queryParam 请求体内容
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        ModelBusinessDynamic businessDynamic = getModelBusinessDynamic();
        businessDynamic.validToUse();
        IReportView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter rsp = view.getFormShowParameter();
        Map<String, Object> rspParams = rsp.getCustomParams();
        Map<String, Object> customParam = queryParam.getCustomParam();

        // reportEntry holds the check condition. Its checkcondition_tag is a JSON map that itself
        // contains a checkcondition_tag entry with the serialized FilterCondition, so the
        // condition is parsed twice.
        JSONObject reportEntry = (JSONObject) rspParams.get("reportEntry");
        DynamicObject anaModel = FAFAnalysisModelHelper.loadAnalysisModel(rspParams.get("modelId"));
        String entityNumber = ModelCommonServiceHelper.getTableNumber(anaModel);
        rspParams.put("entityNumber", entityNumber);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String checkConditionTag = reportEntry.getString("checkcondition_tag") == null ? "" : reportEntry.getString("checkcondition_tag");
        Map<String, Object> ruleMap = null;
        // A parse failure only shows a tip; ruleMap stays null and the method returns just below.
        try {
            ruleMap = SerializationUtils.fromJsonString(checkConditionTag, Map.class);
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("校验条件反序列化失败。", "DataDetailFormPlugin_10", "macc-faf-formplugin"));
        }

        // Without a usable inner condition the method returns here, so this query gets no custom
        // params, default filter items or header values, and afterQuery sees none of them.
        if (ruleMap == null || ruleMap.get("checkcondition_tag") == null || StringUtils.isEmpty(ruleMap.get("checkcondition_tag").toString())) {
            return;
        }

        // Every key of the rule map is copied into the query's custom params; afterQuery reads
        // promptmode and tipstext from there.
        customParam.putAll(ruleMap);
        FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleMap.get("checkcondition_tag").toString(), FilterCondition.class);

        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        QFilter qFilter = filterBuilder.getQFilter();
        // 拿到所有本次过滤条件中存在字段映射的关系
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        // Collects the field name of each filter row, keeping duplicates, and passes the list on
        // under conditionfield.
        List<String> conditionField = new ArrayList<>(filterRow.size());
        for (SimpleFilterRow simpleFilterRow : filterRow) {
            conditionField.add(simpleFilterRow.getFieldName());
        }
        DataSyncModel syncModel = BusinessDynamicFactory.createDataSyncModel(anaModel);
        // The rule filter is ANDed with the filter that the sync model builds for measures not
        // equal to zero before being stored as rulecondition.
        QFilter zeroQFilter = syncModel.buildAllMeasureNotEqualsZeroQFilter();

        // 取校验组织、期间
        Object orgId = rspParams.get("checkorg");
        Object checkPeriodId = rspParams.get("checkperiod");
        customParam.put(ORG, orgId);
        customParam.put(BD_PERIOD, checkPeriodId);
        customParam.put(RULE_CONDITION, qFilter.and(zeroQFilter));
        customParam.put(REPORT_ENTRY, reportEntry);
        // 将校验条件中设置字段传入
        customParam.put(CONDITION_FIELD, conditionField);

        FilterInfo filterInfo = queryParam.getFilter();
        // Default filter items are added only when the filter has no items, so existing items are
        // left as they are. The anamodel item holds a DynamicObject, and hyperLinkClick reads its
        // id.
        if (filterInfo.getFilterItems() == null || filterInfo.getFilterItems().isEmpty()) {
            // 未设置过滤项时加入默认过滤项
            filterInfo.addFilterItem("anasystem", FAFAnasystemSettingHelper.getAnasystemSettingById(rspParams.get("systemId")), "67");
            filterInfo.addFilterItem("anamodel", anaModel, "67");
            filterInfo.addFilterItem("org", orgId, "67");
            filterInfo.addFilterItem("bdperiod", BusinessDataServiceHelper.loadSingle(checkPeriodId, "bd_period"), "67");
            filterInfo.addFilterItem("datatype", DataQueryTypeEnum.SUMMARY.getCode(), "67");
            filterInfo.addFilterItem("detailids", "", "67");
        }

        // 设置表头信息
        model.setValue("verifyorg", orgId);
        model.setValue("verifyperiod", checkPeriodId);
        model.setValue("datacheckrule", rspParams.get("checkruleId"));
        model.setValue("reportnumber", rspParams.get("billno"));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Recomputes the failing-row count separately from the grid. It filters on the org and
        // period dimensions the model marks as necessary plus the rule condition, then reports the
        // count to the parent check report.
        super.afterQuery(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        int rowCount = 0;
        List<QFilter> filters = new ArrayList<>(10);

        FAFDataQueryModelDTO dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(queryParam);
        String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
        String dimensionNumberOfPeriod = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD).getString("number");

        // The generic keys org and bdperiod are translated to the model's own dimension field
        // numbers; for example, the org value becomes an equality filter on whichever dimension
        // the model marks as its ORG dimension.
        for (Map.Entry<String, Object> entry : queryParam.getCustomParam().entrySet()) {
            if (ORG.equals(entry.getKey())) {
                filters.add(new QFilter(dimensionNumberOfOrg, "=", entry.getValue()));
            }
            else if (BD_PERIOD.equals(entry.getKey())) {
                filters.add(new QFilter(dimensionNumberOfPeriod, "=", entry.getValue()));
            }
        }
        if (customParam.get("rulecondition") != null) {
            filters.add((QFilter) customParam.get("rulecondition"));
        }

        ORM orm = ORM.create();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataQueryModelDTO.getQueryTableEntityNumber());

        String queryFieldsInfo = "id";
        // 存在_markpass字段时，按校验条件处理标记通过的数据后再计数
        if (dataEntityType.getAllFields().get("_markpass") != null) {
            // 需要查询标记字段
            queryFieldsInfo += ',' + "_markpass_tag";

            // The rows are passed through
            // DataDetailReportListDataPlugin.processReportQueryDataSetForDisplay with the current
            // condition id, and only what it returns is counted.
            DataSet dataSet = orm.queryDataSet("kd.macc.faf.bservice.check.DataDetailFormPlugin", dataQueryModelDTO.getQueryTableEntityNumber(), queryFieldsInfo, filters.toArray(new QFilter[]{}), null);
            JSONObject reportEntry = (JSONObject) customParam.get(REPORT_ENTRY);
            DataSet ans = new DataDetailReportListDataPlugin().processReportQueryDataSetForDisplay(dataSet, reportEntry.getLong("checkconditionid"));
            rowCount = ans.count("id", false);
            ans.close();
        }
        else {
            // Without the mark field, every row that matches the filters is counted.
            rowCount = orm.count("afterQuery.count", dataQueryModelDTO.getQueryTableEntityNumber(), filters.toArray(new QFilter[]{}));
        }
        JSONObject reportEntry = (JSONObject) customParam.get(REPORT_ENTRY);
        String promptMode = customParam.get(PROMPT_MODE) == null ? "" : customParam.get(PROMPT_MODE).toString();
        String tipsText = customParam.get(TIPS_TEXT) == null ? "" : customParam.get(TIPS_TEXT).toString();
        // The report row is updated only when this page has a parent view. A zero count is saved
        // as PASS with empty tips; otherwise the condition's prompt mode and tips text are saved.
        if (this.getView().getParentView() != null) {
            DataCheckReport checkReport = BusinessDynamicFactory.createDataCheckReport(this.getView().getParentView().getModel().getDataEntity(true));
            if (rowCount == 0) {
                checkReport.updateRowAndSave(reportEntry.getLong("id"), DataCheckResultEnum.PASS.getCode(), "");
                setTextColorAndImage(DataCheckResultEnum.PASS.getCode(), "", rowCount);
            }
            else {
                checkReport.updateRowAndSave(reportEntry.getLong("id"), promptMode, tipsText);
                setTextColorAndImage(promptMode, tipsText, rowCount);
            }
            // 刷新父页面的校验结果
            IFormView parentView = this.getView().getParentView();
            // The parent view is updated and its actions are sent so that its displayed result
            // changes while this page stays open.
            parentView.updateView();
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 根据查询后不通过数量，更改控件样式
     */
    public void setTextColorAndImage(String status, String tipsInfo, int notPassCount) {
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> backImageData = new HashMap<>();
        Map<String, Object> ctrlColor = new HashMap<>();
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        Label label = (Label) view.getControl("tips");
        DataCheckResultEnum resultEnum = DataCheckResultEnum.getEnum(status);
        // If getEnum returns null for status, requireNonNull throws NullPointerException before
        // any control changes. PASS hides the action buttons, while TIP and ERRO show them.
        switch (Objects.requireNonNull(resultEnum)) {
            case PASS:
                data.put("imageKey", "/images/pc/emotion/lcfwy_cg_168_96.png");
                backImageData.put("bgik", "/kingdee/fias/images/cardbackground/faf_card_green.png");
                ctrlColor.put("fc", resultEnum.getForeColor());
                label.setText(ResManager.loadKDString("通过", "DataDetailFormPlugin_3", "macc-faf-formplugin"));
                // 隐藏导出excel、数据调整、标记通过、提示信息和轻分析
                view.setVisible(false, EXPORT_EXCEL, DATA_ADJUST, MARK_PASS, TIPS_INFO, QING_ANALYSIS);
                break;
            case TIP:
                data.put("imageKey", "/images/pc/emotion/pt_tyyj_168_96.png");
                backImageData.put("bgik", "/kingdee/fias/images/cardbackground/faf_card_yellow.png");
                ctrlColor.put("fc", resultEnum.getForeColor());
                label.setText(ResManager.loadKDString("提示", "DataDetailFormPlugin_4", "macc-faf-formplugin"));
                // 显示
                view.setVisible(true, EXPORT_EXCEL, DATA_ADJUST, MARK_PASS, TIPS_INFO, QING_ANALYSIS);
                break;
            case ERRO:
                data.put("imageKey", "/images/pc/emotion/lcfwy_yc_168_96.png");
                backImageData.put("bgik", "/kingdee/fias/images/cardbackground/faf_card_red.png");
                ctrlColor.put("fc", resultEnum.getForeColor());
                label.setText(ResManager.loadKDString("错误", "DataDetailFormPlugin_5", "macc-faf-formplugin"));
                view.setVisible(true, EXPORT_EXCEL, DATA_ADJUST, MARK_PASS, TIPS_INFO, QING_ANALYSIS);
                break;
            default:
                break;
        }
        // 设置图片
        view.updateControlMetadata("imageap", data);
        // 设置面板颜色
        view.updateControlMetadata("nopasspanelap", backImageData);
        // 设置控件字体颜色
        view.updateControlMetadata("nopasscount", ctrlColor);
        view.updateControlMetadata("tips", ctrlColor);
        // 设置提示信息和提示数量
        model.setValue("tipsinfo", tipsInfo);
        model.setValue("nopasscount", notPassCount);
        // 设置调整单的数量
        Label adjustCount = (Label) getControl("adjustcount");
        // Queries the adjustment bills again on every call, so the label includes bills created
        // since the previous query.
        adjustCount.setText(getAdjustIdsOfCurrentCondition().size() + "");

        // 0的话隐藏高级面板
        view.setVisible(notPassCount == 0 ? Boolean.FALSE : Boolean.TRUE, "advconap");
    }

    /**
     * 获取当前校验条件下的调整单ID集合
     *
     * @return 调整单ID集合
     */
    private List<Object> getAdjustIdsOfCurrentCondition() {
        // All four filters are equalities, so only bills whose model, org, period and condition id
        // match exactly are returned.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        QFilter modelFilter = new QFilter("analysismodel", "=", formShowParameter.getCustomParam("modelId"));
        QFilter orgFilter = new QFilter("createorg", "=", formShowParameter.getCustomParam("checkorg"));
        QFilter periodFilter = new QFilter("period", "=", formShowParameter.getCustomParam("checkperiod"));
        QFilter conditionFilter = new QFilter("checkconditionid", "=", ((JSONObject) formShowParameter.getCustomParam("reportEntry")).getLong("checkconditionid"));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("pa_dataadjust", new QFilter[]{modelFilter, orgFilter, periodFilter, conditionFilter}, null, -1);
        // Returns an empty list rather than null, so callers can call size on it or build an in
        // filter from it directly.
        return CollectionUtils.isEmpty(primaryKeys) ? new ArrayList<>(1) : primaryKeys;
    }

    /**
     * 超链接点击事件，打开数据核对界面
     *
     * @param hyperLinkClickEvent 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 校验模型当前可用
        getModelBusinessDynamic().validToUse();

        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        try {
            // The model id comes from the anamodel filter item, which beforeQuery fills with a
            // DynamicObject. A missing or differently typed value throws, and
            // PluginExceptionHelper shows the error.
            Long modelId = ((DynamicObject) getQueryParam().getFilter().getFilterItem(DataDetailFormPlugin.ANA_MODEL).getValue()).getLong("id");
            PADataReviewHelper.showDataReviewForm(getView(), modelId, rowData.getLong("id"), fieldName);
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Writes the mark for the given ids as an AlgoX batch update and blocks the calling thread
     * until the job reports success or failure, returning which one. The ids are read through
     * OrmInput, mapped by DataDetailMarkPassMapFunction with the condition id, and written by an
     * UPDATE on table t_<entityNumber> that sets f_markpass_tag where fid matches. The one-element
     * array lets the anonymous callback pass its result out.
     */
    public boolean markPass(List<Long> dataIds, Long checkConditionId, String entityNumber, String tableName) throws InterruptedException {
        boolean[] execute = new boolean[1];
        ModelBusinessDynamic businessDynamic = getModelBusinessDynamic();
        boolean existField = businessDynamic.existField("_markpass");
        if (!existField) {
            // 没有标记字段时，先保存表结构变更
            businessDynamic.saveTableChange();
        }

        // The session name includes the entity number, which keeps the sessions of different
        // models apart.
        JobSession session = AlgoX.createSession("FAF.DataDetailFormPlugin_MarkPass" + entityNumber, ResManager.loadKDString("标记通过操作。", "DataDetailFormPlugin_7", "macc-faf-formplugin"));
        OrmInput ormInput = new OrmInput("DataDetailFormPlugin.updateMarkPass", entityNumber, "_markpass_tag, id ", new QFilter[]{new QFilter("id", "in", dataIds)});
        DataSetX dataSetX = session.fromInput(ormInput);
        DataSetX outPutDs = dataSetX.map(new DataDetailMarkPassMapFunction(dataSetX.getRowMeta(), checkConditionId));
        CountDownLatch latch = new CountDownLatch(1);
        XSQLBuilder xsqlBuilder = new XSQLBuilder(String.format("t_%s", entityNumber), XSQLBuilderType.UPDATE);
        xsqlBuilder.set("f_markpass_tag", DataType.StringType).where().eq("fid", DataType.LongType);
        Output updateOutput = new XDbCustomizedOutput(xsqlBuilder, outPutDs.getRowMeta());
        outPutDs.output(updateOutput);
        // The one-hour limit is passed to the commit, while latch.await itself has no timeout;
        // both callbacks count the latch down, so either outcome releases the wait.
        session.asyncCommit(1, TimeUnit.HOURS,new AlgoXCallBack(){
            @Override
            public void onFinished() {
                execute[0] = true;
                latch.countDown();
            }

            @Override
            public void onFailed(Exception e) {
                execute[0] = false;
                latch.countDown();
            }
        });
        latch.await();
        return execute[0];
    }

    /**
     * 列名中的"."替换为"_"，并开启所有列的过滤
     *
     * @param allColumns 所有过滤条件
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent column : allColumns) {
            if (column.getColumnName().contains(".")) {
                // replaceAll takes a regular expression, hence the escaped dot; for example,
                // org.name becomes org_name.
                column.setColumnName(column.getColumnName().replaceAll("\\.", "_"));
            }
            // Filtering is turned on for every column, renamed or not.
            column.setFilter(true);
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Caches the ids of the rows just processed as a one-column data set and stores its cache
        // id under idDataSet, replacing any earlier id. Selection indices in getToAdjustBills and
        // afterDoOperation are resolved against this set.
        List<Object[]> dataIds = new ArrayList<>(rowData.size());
        for (DynamicObject rowDatum : rowData) {
            dataIds.add(new Object[] {rowDatum.getLong("id")});
        }

        // 创建ID映射关系的数据集，缓存下来，方便表格选择定位
        try (DataSet dataSet = Algo.create("DataDetailFormPlugin").createDataSet(dataIds.iterator(), new RowMeta(new Field[]{new Field("id", DataType.LongType)}))) {
            CachedDataSet cache = dataSet.cache(CacheHint.getDefault());
            getPageCache().put("idDataSet", cache.getCacheId());
        }
    }


    /**
     * Creates a new ModelBusinessDynamic from the modelId custom param on each call; nothing is
     * kept between calls.
     */
    private ModelBusinessDynamic getModelBusinessDynamic() {
        Object modelId = getView().getFormShowParameter().getCustomParam("modelId");
        return ModelBusinessDynamic.create(modelId);
    }
}
