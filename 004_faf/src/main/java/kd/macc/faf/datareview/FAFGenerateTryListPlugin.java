/*
 * List plugin that picks a data provider according to the show parameters, checked in the order
 * dataId, then limitNum, then rowId with modelId. A dataId pulls the rows and the total count from
 * an algorithm cached dataset. limitNum caps paging, and rowId with modelId moves one detail row
 * to the top of the page. When modelId is present, the list's entity type is cloned and its
 * decimal measure fields are scaled to the model's precisions, and the clone is kept for later
 * calls. Columns keyed "importbatch" are dropped. Sorting and filtering are turned off in the
 * cache and row modes, and in row mode the first row of the current page is selected after
 * binding.
 */
package kd.macc.faf.datareview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.dataquery.ModelDataTracer;
import kd.macc.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.faf.model.anamodel.Measure;

/**
 * 试算结果列表插件：按缓存数据集、条数限制或指定行加载列表数据
 */
public class FAFGenerateTryListPlugin extends AbstractListPlugin implements CreateListColumnsListener {
    private static final Log logger = LogFactory.getLog(FAFGenerateTryListPlugin.class);


    /**
     * Entity type built on the first billListGetEntityType call with a modelId; later calls in the
     * same plugin instance reuse it without re-reading measures.
     */
    private MainEntityType cacheEntityType;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // When several parameters are present, the first non-empty one in the if-chain below wins.
        String dataId = (String) showParameter.getCustomParam("dataId");
        Integer limitNum = (Integer) showParameter.getCustomParam("limitNum");
        Long rowId = (Long) showParameter.getCustomParam("rowId");
        Long modelId = (Long) showParameter.getCustomParam("modelId");
        ListDataProvider dataProvider;
        if (StringUtils.isNotEmpty(dataId)) {
            dataProvider = new ListDataProvider() {

                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // 加载DB数据
                    DynamicObjectCollection dataList = super.getData(start, limit);
                    // 加载缓存数据
                    loadDataFromCache(dataList, start, limit);
                    // Returns the database rows for the page followed by the cached rows for the
                    // same start and limit.
                    return dataList;
                }

                @Override
                public int getMaxCount() {
                    // The total count comes only from the cache; a missing or expired cache gives
                    // 0 rows.
                    CachedDataSet cachedDataSet = getCachedDataSet();
                    if (null == cachedDataSet) {
                        return 0;
                    }
                    return cachedDataSet.getRowCount();
                }
            };
        } else if (null != limitNum) {
            dataProvider = new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // With limitNum 50, start 40 and limit 20, 60 exceeds 50, so 10 rows are
                    // requested; start 50 would request 0.
                    int len = start + limit > limitNum ? (limitNum - start) : limit;
                    return super.getData(start, len);
                }

                @Override
                public int getMaxCount() {
                    // The total never exceeds limitNum, so paging stops at the cap.
                    return Math.min(super.getMaxCount(), limitNum);
                }
            };
        } else if (null != rowId && null != modelId) {
            // 特定某一行试算，将此行移到首位
            dataProvider = new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection data = super.getData(start, limit);
                    // Looks for the target row only within the current page.
                    int idx = -1;
                    for (int i = 0; i < data.size(); i++) {
                        if (rowId.equals(data.get(i).getLong("id"))) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx < 0) {
                        // Not on this page: the row is fetched through the model's data tracer and
                        // appended, so this page holds one extra row.
                        ModelDataTracer dataTracer = ModelDataTracer.create(modelId);
                        DynamicObject rowData = dataTracer.queryDetailById(rowId);
                        addDynamicObject(data, rowData);
                        idx = data.size() - 1;
                    }
                    // Index 0 needs no move; any later position is moved to the front.
                    if (idx > 0) {
                        DynamicObject row = data.remove(idx);
                        data.add(0, row);
                    }
                    return data;
                }
            };
        } else {
            dataProvider = new ListDataProvider();
        }

        args.setListDataProvider(dataProvider);
    }

    /**
     * Builds a name-to-value map of the row's non-null properties, keeping the first on duplicate
     * names. It then adds a new row to the collection and fills each property of the collection's
     * type through addDataItem.
     */
    private void addDynamicObject(DynamicObjectCollection dataList, DynamicObject rowData) {

        Map<String, Object> rowMap = rowData.getDataEntityType().getProperties().stream()
                .filter(t -> Objects.nonNull(t.getValueFast(rowData)))
                .collect(Collectors.toMap(IMetadata::getName, t -> t.getValue(rowData), (p, q) -> p));

        DynamicObjectType objectType = dataList.getDynamicObjectType();
        DynamicObject object = dataList.addNew();
        for (IDataEntityProperty property : objectType.getProperties()) {
            String name = property.getName();
            this.addDataItem(name, rowMap, property, object);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration createListColumns would not be called and the import batch
        // column would stay.
        BillList billList = (BillList) getView().getControl("billlistap");
        // 注册列创建监听，用于过滤列
        billList.addCreateListColumnsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 不显示checkBox
        ListGridView gridView = (ListGridView) this.getControl("gridview");
        gridView.setShowSelCheckbox(false);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String dataId = (String) showParameter.getCustomParam("dataId");
        Long rowId = (Long) showParameter.getCustomParam("rowId");
        Long modelId = (Long) showParameter.getCustomParam("modelId");
        // 取消排序和过滤功能
        if (StringUtils.isNotEmpty(dataId) || (null != rowId &&  null != modelId)) {
            // Applies only in cache and row modes; the limitNum and default modes keep sorting and
            // filtering.
            BillList billListAp = (BillList) this.getControl("billlistap");
            List<IListColumn> showListColumns = billListAp.getShowListColumns();
            for (IListColumn column : showListColumns) {
                column.setColumnOrder(false);
                column.setColumnFilter(false);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long rowId = (Long) showParameter.getCustomParam("rowId");
        if (null != rowId) {
            BillList billList = (BillList) getControl("billlistap");
            AbstractGrid.GridState entryState = billList.getEntryState();
            // Selects index (page − 1) × page size, the first row of the current page, which is
            // the moved target row. For example, page 3 with 20 rows per page selects index 40.
            billList.selectRows((entryState.getCurrentPageIndex().intValue() - 1) * entryState.getPageRows().intValue());
        }
        Map<String, Object> config = new HashMap<>();
        // This cstyles value goes into the control metadata of "flexpanelap1" and is re-sent on
        // every bind.
        config.put("cstyles", "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
        this.getView().updateControlMetadata("flexpanelap1", config);
    }

    /**
     * 从缓存中加载数据
     *
     * @param dataList 数据原型,用于复制数据格式
     * @param start    开始
     * @param limit    每页大小
     */
    private void loadDataFromCache(DynamicObjectCollection dataList, int start, int limit) {

        // No cache means nothing is appended, so the page keeps only its database rows.
        CachedDataSet cacheDataSet = this.getCachedDataSet();
        if (null == cacheDataSet) {
            return;
        }
        RowMeta rowMeta = cacheDataSet.getRowMeta();
        // The cached dataset is paged with the same start and limit as the list page.
        List<Row> dataSetList = cacheDataSet.getList(start, limit);

        DynamicObjectType objectType = dataList.getDynamicObjectType();
        for (Row row : dataSetList) {
            DynamicObject object = dataList.addNew();
            for (IDataEntityProperty property : objectType.getProperties()) {
                String name = property.getName();
                Map<String, Object> dataMap = rowMeta.toMap(row);
                this.addDataItem(name, dataMap, property, object);
            }
        }
    }


    /**
     * 加载字段
     *
     * @param name     字段名
     * @param dataMap  数据项原型，用于复制数据格式
     * @param property 绑定字段属性
     * @param object   绑定字段
     */
    private void addDataItem(String name, Map<String, Object> dataMap, IDataEntityProperty property, DynamicObject object) {
        // Missing or null entries leave the field at its default value.
        if (dataMap.containsKey(name) && null != dataMap.get(name)) {
            Object value = dataMap.get(name);
            // A base data field given a raw id gets the referenced object loaded from cache with
            // every property of its type, and the id is also set on its ref-id property. Without a
            // named complex type the field is left unset.
            if ((property instanceof BasedataProp) && !(value instanceof DynamicObject)) {
                BasedataProp basedataProp = (BasedataProp) property;
                DynamicObjectType complexPropertyType = basedataProp.getDynamicComplexPropertyType();
                if (null != complexPropertyType && StringUtils.isNotEmpty(complexPropertyType.getName())) {
                    String selectProp = complexPropertyType.getProperties().stream().map(IMetadata::getName).collect(Collectors.joining(","));
                    DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(value, complexPropertyType.getName(), selectProp);
                    property.setValueFast(object, dynObj);
                    basedataProp.getRefIdProp().setValueFast(object, value);
                }
            } else {
                property.setValueFast(object, value);
            }
        }
    }


    /**
     * 获取算法缓存数据集
     *
     * @return 算法缓存数据集
     */
    private CachedDataSet getCachedDataSet() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String dataId = (String) showParameter.getCustomParam("dataId");
        CachedDataSet cachedDS;
        try {
            // dataId is the cache key; any failure shows an expiry tip, logs the error and returns
            // null. Both the count and the page load call this.
            cachedDS = Algo.getCacheDataSet(dataId);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("数据缓存已经过期，请重新打开页面。", "FAFGenerateTryListPlugin_0", "fi-pa-formplugin"));
            logger.error("getCachedDataSet error:", e);
            return null;
        }
        return cachedDS;
    }


    /**
     * 处理实体，按度量精度设置小数字段的精度
     */
    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs e) {
        super.billListGetEntityType(e);
        try {

            FormShowParameter parameter = this.getView().getFormShowParameter();
            Long modelId = (Long) parameter.getCustomParam("modelId");
            if (null == modelId) {
                return;
            }

            MainEntityType originalEntityType = e.getOriginalEntityType();
            // Cloned so the scale changes never touch the original entity type.
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();
            if (newEntityType == null) {
                return;
            }

            if (null != cacheEntityType) {
                e.setNewEntityType(cacheEntityType);
                return;
            }

            // Measures are keyed by field number, and only fields that are decimal properties get
            // the measure's precision as scale.
            AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(modelId);
            Map<String, Measure> measureMap = analysisModelMeasure.getMeasureMap();
            for (Map.Entry<String, Measure> entry : measureMap.entrySet()) {
                String number = entry.getKey();
                DynamicProperty property = newEntityType.getProperty(number);
                if (property instanceof DecimalProp) {
                    ((DecimalProp) property).setScale(entry.getValue().getPrecision());
                }
            }
            // Property indexes are rebuilt after the changes, without caching, before the type is
            // stored and handed back.
            newEntityType.createPropIndexsNoCache();

            this.cacheEntityType = newEntityType;
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            // Errors are logged and not rethrown, and in that case no new entity type is set on
            // the event.
            logger.error(String.format("getEntityType error : %s", ex.getMessage()), ex);
        }
    }

    /**
     * 过滤掉导入批次列
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // Columns that are not ListColumn instances are always kept; only ListColumns keyed
        // "importbatch" are removed.
        List<IListColumn> listColumns = args.getListColumns();
        listColumns = listColumns.stream()
                .filter(t -> !(t instanceof ListColumn)
                        || !"importbatch".equals(((ListColumn) t).getFieldKey())
                ).collect(Collectors.toList());
        args.setListColumns(listColumns);
    }
}
