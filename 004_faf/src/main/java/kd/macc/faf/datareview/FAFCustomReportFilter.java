/*
 * Wraps an existing report filter so that loading a saved filter scheme also adjusts field types
 * before the scheme's values are applied. Loading by id and loading the default scheme both parse
 * the scheme's "custfilters" JSON into jsonObject before delegating to the parent.
 * loadQuerySchemeData later reads that shared jsonObject to find the base data types saved for
 * org, account and period. It registers dynamic properties with those types, then blanks scheme
 * fields whose base data entity differs from the map cached in the page. Search first checks that
 * the analysis model's table exists, and reset rebinds the filter grid when no scheme id is given.
 */
package kd.macc.faf.datareview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.filter.ReportFilter;
import kd.macc.faf.FAFAbstactModelReport;
import kd.macc.faf.dataquery.ModelTableHelper;

/**
 * 报表过滤器：加载方案时按方案中的基础资料类型注册动态属性，并清理类型不匹配的方案值
 */
public class FAFCustomReportFilter extends ReportFilter {

    /**
     * Supplies the report view, the model field key, the default-scheme switch and dynamic
     * property registration used throughout this filter.
     */
    FAFAbstactModelReport reviewPlugin;

    /**
     * Parsed custom filters of the last scheme loaded; scheme2Json returns early on a null scheme,
     * so a previous value is kept in that case.
     */
    JSONObject jsonObject;

    // 对方案中的分析模型做转换
    Function<DynamicObject, DynamicObject> function;

    /**
     * 需要过滤的字段
     */
    private static final String[] args = new String[]{"org", "account", "period"};

    public FAFCustomReportFilter() {
    }

    /**
     * Identity transform, so the model read from the scheme or form is used as is.
     */
    public FAFCustomReportFilter(FAFAbstactModelReport reviewPlugin, ReportFilter reportFilter) {
        this(reviewPlugin, reportFilter, p -> p);
    }

    /**
     * Copies view, model, key and field config from the given filter and appends its items to this
     * filter's own item list.
     */
    public FAFCustomReportFilter(FAFAbstactModelReport reviewPlugin, ReportFilter reportFilter, Function<DynamicObject, DynamicObject> function) {

        this.reviewPlugin = reviewPlugin;
        this.setView(reportFilter.getView());
        this.setModel(reportFilter.getModel());
        this.getItems().addAll(reportFilter.getItems());
        this.setKey(reportFilter.getKey());
        this.function = function;
        this.setReportFilterFieldConfig(reportFilter.getReportFilterFieldConfig());
    }

    /**
     * Scheme JSON is read as a map and its "custfilters" entry, itself a JSON string, is parsed a
     * second time into jsonObject.
     */
    private void scheme2Json(FilterScheme filterScheme) {
        if (filterScheme == null) {
            return;
        }

        String schemeJson = filterScheme.getScheme();
        Map<String, Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String customFilters = (String) filterMap.get("custfilters");
        jsonObject = JSONObject.parseObject(customFilters);
    }

    @Override
    public void loadScheme(String id) {
        IFilterModel filterModel = this.getFilterModel();
        // Loaded here separately from the parent so the custom filters are parsed before
        // super.loadScheme applies the scheme.
        FilterScheme filterScheme = filterModel.load(id);
        this.scheme2Json(filterScheme);
        super.loadScheme(id);
    }

    @Override
    public void initDefaultQueryScheme() {
        // When the plugin opts out, the parent's default-scheme initialisation is skipped too.
        if (this.reviewPlugin.isNotLoadDefaultScheme()) {
            return;
        }

        IFilterModel filterModel = this.getFilterModel();
        // The form id must be set before listing schemes so the list belongs to this report's
        // entity.
        filterModel.setFormId(this.getView().getEntityId());
        List<FilterScheme> schemeList = filterModel.getSchemeList();
        // First scheme flagged as default, or null when none is flagged, which leaves jsonObject
        // unchanged.
        FilterScheme filterScheme = schemeList.stream().filter(FilterScheme::isDefault).findFirst().orElse(null);

        this.scheme2Json(filterScheme);
        super.initDefaultQueryScheme();
    }

    public IFilterModel getFilterModel() {
        return TypesContainer.createInstance("kd.bos.filter.FilterModel");
    }

    /**
     * An object value yields its "_Type_"; an array yields "_Type_" of the first element's
     * "fbasedataid" object; any other, empty or missing value gives null. For example,
     * [{"fbasedataid":{"_Type_":"T"}}] returns "T".
     */
    private String getTypeFromScheme(String key) {

        if (jsonObject == null) {
            return null;
        }

        Object value = jsonObject.get(key);
        JSONObject jsonObjectA = null;
        if (value instanceof JSONObject) {
            jsonObjectA = (JSONObject) value;
        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            if (!CollectionUtils.isEmpty(jsonArray)) {
                jsonObjectA = jsonArray.getJSONObject(0).getJSONObject("fbasedataid");
            }
        }
        if (jsonObjectA != null) {
            return jsonObjectA.getString("_Type_");
        }
        return null;
    }

    @Override
    public void loadQuerySchemeData(DynamicObject scheme, FilterInfo filterInfo) {
        DynamicObject model = scheme.getDynamicObject(this.reviewPlugin.getMODEL());
        // The transform runs before the null check, so it may map a model to null or replace it.
        model = this.function.apply(model);

        if (model != null) {
            this.reviewPlugin.getFilter(model.getLong("id"), null);

            FilterGrid filterGridAp = (FilterGrid) this.view.getControl("filtergridap");
            // Rebinds the filter grid to the plugin's entity, clears its condition and columns,
            // then refreshes it on the client.
            filterGridAp.setEntityNumber(this.reviewPlugin.getView().getModel().getDataEntityType().getName());
            filterGridAp.SetValue(new FilterCondition());
            filterGridAp.setFilterColumns(Collections.EMPTY_LIST);
            this.getView().updateView("filtergridap");
        }

        // Holds only those of org, account and period whose type could be read from the scheme.
        Map<String, String> map = new HashMap<>();
        for (String arg : args) {
            String typeFromScheme = this.getTypeFromScheme(arg);
            if (typeFromScheme != null) {
                map.put(arg, typeFromScheme);
            }
        }

        // The plugin's own entity is registered without a type map and the scheme's entity with
        // it, and both before cleaning so the scheme properties checked next exist.
        this.reviewPlugin.registDynamicProps(this.reviewPlugin.getView().getModel().getDataEntityType());
        this.reviewPlugin.registDynamicProps((MainEntityType) scheme.getDataEntityType(), map);

        // Runs before the parent load so mismatched values are never applied to the form.
        cleanSchemeDataValue(scheme);

        super.loadQuerySchemeData(scheme, filterInfo);
    }

    /**
     * The page cache entry "filterEntity" is a Base64-serialized map from field key to expected
     * base data entity id. Each key's property in the scheme entity yields its base entity id for
     * single or multi base data, otherwise the name stays empty. When the two differ, the scheme
     * value is set to null.
     */
    private void cleanSchemeDataValue(DynamicObject scheme) {

        IFormView view = this.reviewPlugin.getView();
        String filterEntity = view.getPageCache().get("filterEntity");
        Map<String, String> map = (Map<String, String>) SerializationUtils.deSerializeFromBase64(filterEntity);

        Set<Map.Entry<String, String>> entries = map.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String schemeEntityName = "";
            MainEntityType mainEntityType = (MainEntityType) scheme.getDataEntityType();
            DynamicProperty property = mainEntityType.getProperty(key);
            if (property instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                schemeEntityName = mulBasedataProp.getBaseEntityId();
            } else if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                schemeEntityName = basedataProp.getBaseEntityId();
            }

            if (!entry.getValue().equals(schemeEntityName)) {
                scheme.set(key, null);
            }

        }
    }

    /**
     * 查询前校验模型是否已建表，并将元数据不存在的异常转为提示
     */
    @Override
    public void search() {
        // The model is taken from the report form, not from a scheme, and goes through the same
        // transform.
        DynamicObject analysisModelObj = (DynamicObject) this.reviewPlugin.getView().getModel().getValue(this.reviewPlugin.getMODEL());

        if (!this.verify(this.function.apply(analysisModelObj))) {
            return;
        }

        try {
            super.search();
        } catch (KDException kdException) {
            // Only a message containing the localized "metadata not found" text is replaced by the
            // user-facing business error; any other KDException is rethrown unchanged.
            if (kdException.getMessage() != null && kdException.getMessage().contains(ResManager.loadKDString("元数据不存在", "FAFCustomReportFilter_0", "macc-faf-formplugin"))) {
                throw new KDBizException(ResManager.loadKDString("分析模型已变更或者页面缓存失效，请切换模型后重新选择或者请刷新页面或者点击重置按钮。",
                        "FAFCustomReportFilter_1", "macc-faf-formplugin"));
            }

            throw kdException;
        }

    }

    private boolean verify(DynamicObject analysisModelObj) {
        // A null model passes the check; a model without a created table shows a tip and cancels
        // the search.
        if (analysisModelObj != null && !ModelTableHelper.isTableCreated(analysisModelObj.getLong("id"))) {
            this.view.showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "FAFCustomReportFilter_2", "macc-faf-formplugin"));
            return false;
        }

        return true;
    }

    @Override
    public void reset(Map<String, Object> map) {
        // Only an empty schemeId rebinds the grid to the plugin's entity before the parent reset.
        if ("".equals(map.get("schemeId"))) {
            FilterGrid filterGrid = (FilterGrid) this.reviewPlugin.getView().getControl("filtergridap");
            filterGrid.setEntityNumber(this.reviewPlugin.getView().getModel().getDataEntityType().getName());
        }
        super.reset(map);
    }
}
