/*
 * Builds a report's dynamic filter grid from the analysis model chosen on the form and narrows the
 * lookup (F7) lists that the grid opens. When data is bound or the model field (the property named
 * by getMODEL) changes, showFilter loads the model and, if its detail table exists, shows those
 * filter columns of the detail entity that match its dimensions (and its measures unless the
 * database type is FAF_CK). The report filter control is replaced by a FAFCustomReportFilter
 * wrapper. verifyQuery blocks a query until a model is chosen and passes the version check.
 * Subclasses supply the system id used to resolve dimensions in lookups.
 */
package kd.macc.faf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.dataquery.ModelTableHelper;
import kd.macc.faf.datareview.FAFCustomReportFilter;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

import org.jetbrains.annotations.NotNull;

public abstract class FAFAbstactModelReport extends FAFReportDynFieldClass implements BeforeFilterF7SelectListener {

    public FAFAbstactModelReport(@NotNull String relatedFieldOfModel, String ORG, String ACCOUNT, String PERIOD,
        String DATERANGE) {
        super(relatedFieldOfModel, ORG, ACCOUNT, PERIOD, DATERANGE);
    }

    private static final Log logger = LogFactory.getLog(FAFAbstactModelReport.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the grid is what makes beforeF7Select run for every lookup
        // opened from a filter-grid column.
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
    }
	
	@Override
	public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[] {"reportfilterap"});
        this.getView().addCustomControls(new String[] {"filtergridap"});
    }
	
	/**
	 * Used only by beforeF7Select; returning null leaves grid lookups without dimension filters.
	 */
	public abstract Long getSystemId();

    @Override
    public void afterBindData(EventObject e) {
        //filtergrid动态展示Grid表格
        this.showFilter();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change of the model field rebuilds the grid; other field edits keep the current
        // columns and conditions.
        if(this.getMODEL().equals(name)) {
            this.showFilter();
        }
    }
	
	@Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The instanceof test keeps a control that is already wrapped from being wrapped again
        // when this event repeats.
        if ("reportfilterap".equals(e.getKey()) && !(e.getControl() instanceof FAFCustomReportFilter)) {
            Control control = e.getControl();
            ReportFilter paCustomReportFilter = this.getPaCustomReportFilter((ReportFilter) control);
            e.setControl(paCustomReportFilter);
        }
        
    }
	
	/**
	 * Subclasses can override this factory to supply their own wrapper around the platform report
	 * filter.
	 */
	public ReportFilter getPaCustomReportFilter(ReportFilter control) {
        return new FAFCustomReportFilter(this, control);
    }

    /**
     * 展示filtergrid插件
     */
    private void showFilter() {
    	try {
    		Long analysisModelId = this.getModelPkID();
    		FilterGrid filterGrid = this.getControl("filtergridap");
    		IReportView view = this.getView();
    		// With no model the grid is emptied and refreshed, so columns from an earlier model do
    		// not remain visible.
    		if (analysisModelId == null) {
    			filterGrid.setFilterColumns(Collections.emptyList());
                view.updateView("filtergridap");
                filterGrid.setBtnStatus();
                return;
    		}
    		// A non-empty message from the version check means the model cannot be used yet; the
    		// user sees it and the grid is cleared just as for a missing model.
    		String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                view.showTipNotification(modelNewVersionMsg);
                filterGrid.setFilterColumns(Collections.emptyList());
                view.updateView("filtergridap");
                filterGrid.setBtnStatus();
                return;
            }
            IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
            // Passes false to the grid's client-side setAddBtnStatus method before columns are
            // rebuilt.
            clientViewProxy.invokeControlMethod("filtergridap", "setAddBtnStatus", new Object[] {false});
            
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
            
            // Stays empty when the model's detail table is not created, so the grid shows no
            // columns rather than failing.
            List<Map<String, Object>> dimensionFilterColumns = Collections.emptyList();
            if (ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            	dimensionFilterColumns = this.getFilterGridColumns(analysisModel);
            	filterGrid.setEntityNumber(modelBusinessDynamic.getTableNumber_d());
            	// Pointing the grid at the detail entity and setting a new empty condition drops
            	// conditions written against the previous model.
            	filterGrid.SetValue(new FilterCondition());
            }
            
            filterGrid.setFilterColumns(dimensionFilterColumns);
            view.updateView("filtergridap");
    	} catch(Exception e) {
    		logger.error("showFilter error", e);
    		String errorMessage = ResManager.loadKDString("初始化动态过滤条件失败。", "FAFAbstactModelReport_3", "macc-faf-formplugin", new Object[0]);
			throw new KDBizException(errorMessage);
    	}
        
    }

    /**
     * 获取展示的动态字段
     */
    public List<Map<String, Object>> getFilterGridColumns(DynamicObject analysisModel) {
        List<Map<String, Object>> dimensionFilterColumns = new ArrayList<>(4);

        // Collects lowercased numbers of the model's dimensions, skipping those whose necessity
        // code is org, period or account; an absent entry collection leaves the set empty.
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        Set<String> dimensionNumberSet = new HashSet<>(4); 
        if (dimensionEntry != null) {
            for (DynamicObject dimensionRow: dimensionEntry) {
                String necessityDim = dimensionRow.getString("necessity_dim");
                if(DimensionNecessityEnum.ORG.getCode().equals(necessityDim)
                        || DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)
                        || DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    continue;
                }
                DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
                String dimensionNumber = dimension.getString("number");
                if (dimensionNumber != null) {
                    dimensionNumberSet.add(dimensionNumber.toLowerCase());
                }
            }
        }
        
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        // Measures become filter columns too, except for models whose database type is FAF_CK.
        if(DataBaseType.FAF_CK != modelBusinessDynamic.getDataBaseType()) {
            DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
            if (measureEntry != null) {
                for (DynamicObject measureRow: measureEntry) {
                    DynamicObject measure = measureRow.getDynamicObject("measure");
                    String measureNumber;
                    if (measure != null && ((measureNumber = measure.getString("number")) != null)) {
                        dimensionNumberSet.add(measureNumber.toLowerCase());
                    }
                }
            }
        }
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(detailEntityNumber);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<Map<String, Object>> allFilterColumns = entityTypeUtil.createFilterColumns(entityType, false);
        // A column is kept when its whole field name, or the part before its first dot, is in the
        // set, ignoring case; for example "costcenter.name" is kept for dimension "CostCenter".
        // Kept columns stay in the order createFilterColumns returns them.
        for (Map<String, Object> currentFilterColumn: allFilterColumns) {
            String fieldName = String.valueOf(currentFilterColumn.get("fieldName"));
            if (dimensionNumberSet.contains(fieldName.toLowerCase())) {
                dimensionFilterColumns.add(currentFilterColumn);
                continue;
            }
            int charIndex = fieldName.indexOf(".");
            String prefixFiled = (charIndex > -1) ? fieldName.substring(0, charIndex): fieldName;
            if (dimensionNumberSet.contains(prefixFiled.toLowerCase())) {
                dimensionFilterColumns.add(currentFilterColumn);
            }
        }

        return dimensionFilterColumns;
    }

    
    /**
     * Returns false, after showing a tip, when no model is chosen or the version check returns a
     * message; otherwise true.
     */
    public boolean checkModelTable() {
        Long modelPkID = getModelPkID();
        IReportView view = this.getView();
        if (modelPkID == null) {
            view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "FAFAbstactModelReport_0", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelPkID);
        if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
            view.showTipNotification(modelNewVersionMsg);
            return false;
        }
        return true;
    }

    @Deprecated
    protected abstract String getModelTableNumber();

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return this.checkModelTable();
    }
    
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        String fieldName = evt.getFieldName();
        // Uses the last dot, so "a.b.name" gives dimension number "a.b"; a field name without a
        // dot gets no extra filter.
        int charIndex = fieldName.lastIndexOf(".");
        logger.info("多功能过滤控件beforeF7Select：fieldName=" + fieldName +  "charIndex=" + charIndex);
        if (charIndex != -1) {
            String dimensionNumber = fieldName.substring(0, charIndex);
            logger.info("多功能过滤控件beforeF7Select：dimensionNumber=" + dimensionNumber);
            Long systemId = getSystemId();
            if (systemId == null) {
            	return;
            }
            // The prefix is compared as written, with no lowercasing, and only dimensions of the
            // subclass's system match.
            QFilter filter = new QFilter("number", "=", dimensionNumber).and(new QFilter("system", "=", systemId));
            logger.info("多功能过滤控件beforeF7Select："  + filter.toString());
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension", filter.toArray());
            if (dimension != null) {
                Tuple2<String, QFilter[]> dimSourceNumber =
                    DimensionDyUtil.getDimensionSourceNumberFromDimension(dimension);
                // The dimension's source filters are appended to the lookup's custom filters; a
                // null result or an empty filter array leaves the lookup unchanged.
                if (dimSourceNumber != null && dimSourceNumber.t2 != null && dimSourceNumber.t2.length > 0) {
                    evt.getCustomQFilters().addAll(Arrays.asList(dimSourceNumber.t2));
                }
            }
        }
    }

}
