/*
 * Builds and saves two dynamic metadata designs for one analysis model: a summary table with its
 * list and a detail table with its list. The constructor wraps the given object in a
 * ModelBusinessDynamic, and every builder step reads columns, org, period and database type from
 * it. save() first fills and saves the summary designer, then the detail designer, each with
 * shared system fields, the model's columns, indexes, list columns, toolbar items and plugins.
 * delete() drops whichever of the two tables exists.
 */
package kd.macc.faf.designer.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.list.ListColumnAp;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.enums.FieldLang;
import kd.macc.faf.designer.enums.OperationLang;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaDesigner;
import kd.macc.faf.designer.meta.MetaUtil;

public class ModelMetaDesigner {
	
	private static final String PLUGIN_DETAIL_LIST_SUPPLEMENTARYLISTPLUGIN = "kd.macc.faf.designer.supplementary.SupplementaryListPlugin";
	private static final String PLUGIN_DETAIL_FORM_IMPORT = "kd.macc.faf.system.FAFDynamicMetaImportPlugin";
	private static final String PLUGIN_DETAIL_OP_DELETE_CK = "kd.macc.faf.supplementary.SuppplementaryDataCkDeleteOp";
	private static final String PLUGIN_DETAIL_OP_DELETE = "kd.macc.faf.system.opplugin.FAFImportDataDeleteOp";
	private static final String PLUGIN_DETAIL_OP_SAVE = "kd.macc.faf.system.opplugin.FAFAnalysisImportSaveOp";
	private static final String PLUGIN_DETAIL_OP_SAVE_CK = "kd.macc.faf.supplementary.SupplementaryDataCKSaveOp";
	private static final String PLUGIN_DETAIL_OP_IMPORT = "kd.macc.faf.system.FAFAfterSuccessfulImportDataFormPlugin";

	private final ModelBusinessDynamic model;

	/**
	 * An object that is already a ModelBusinessDynamic is used as is; any other object is
	 * converted through ModelBusinessDynamic.create.
	 */
	private ModelMetaDesigner(Object model) {
		if (model instanceof ModelBusinessDynamic) {
			this.model = (ModelBusinessDynamic) model;
		} else {
			this.model = ModelBusinessDynamic.create(model);
		}
	}

	public static ModelMetaDesigner create(Object object) {
		return new ModelMetaDesigner(object);
	}

	public boolean save() {
		try {
			MetaDesigner metaDesigner = model.createMetaDesigner();
			// add field:
			this.addCommonSysFields(metaDesigner);
			// The markpass field is added only to the summary table; the detail table never gets
			// it.
			metaDesigner.addSysField(FieldLang._markpass.createField());// 系统用
			metaDesigner.setColumnProp(model.getAllColumn());
			// add sum list:
			this.buildSumListMeta(metaDesigner);
			// Column names are the model's org and period numbers with an "f" prefix, so an org
			// number "org" gives the index column "forg".
			metaDesigner.createIndex("_opi", "f"+model.getOrgNumber(), "f"+model.getPeriodNumber(),"fimportbatch");
			metaDesigner.createIndex("dimhash", "fdimhash");
			// The summary is saved before the detail designer is built, so if the detail step
			// throws, the summary save has already run.
			metaDesigner.save(model.getDataBaseType());

			MetaDesigner metaDesigner_d = model.createMetaDesigner_d();
			// The detail design stores the model's primary key under "analysis_model", which links
			// it back to this model.
			metaDesigner_d.getCustomProperties().put("analysis_model",
					model.getPkValue());
			metaDesigner_d.addFormPlugin(MetaUtil.createPlugin(PLUGIN_DETAIL_FORM_IMPORT));
			this.addCommonSysFields(metaDesigner_d);
			this.addDetailSysFields(metaDesigner_d);
			metaDesigner_d.setColumnProp(model.getAllColumn());
			// add detail list:
			this.buildDetailListMeta(metaDesigner_d);
			metaDesigner_d.createIndex("_opo", "f"+model.getOrgNumber(), "f"+model.getPeriodNumber(), "foperationstatus");
			metaDesigner_d.createIndex("summaryid", "fsummaryid");
			metaDesigner_d.createIndex("_sp", "fsubexeclogid", "fexecparentbillid");
			metaDesigner_d.createIndex("dimhash","fdimhash");
			metaDesigner_d.save(model.getDataBaseType());

			// Only the summary designer's lazy-task flag is returned; the detail designer's flag
			// is not checked.
			return metaDesigner.isLazyTask();

		} catch (Exception ex) {
			// Any exception from either build or save step is wrapped in one business exception
			// tagged for model designer save.
			throw FAFUtils.bizExption("[faf]model,designer save", ex);
		}
	}

	public boolean saveTableChange() {
		// A full save runs only when the view table number is not blank; otherwise nothing is
		// built and false is returned.
		if (StringUtils.isNotBlank(model.getTableNumberView())) {
			return this.save();
		}
		return false;
	}

	public void delete() {
		// Each table is checked and dropped on its own, so a model with only one existing table
		// still has that one removed.
		if (model.exsitTable()) {
			MetaUtil.deleteTable(model.getDataBaseType(), model.getTableNumber());
		}
		if (model.exsitTable_d()) {
			MetaUtil.deleteTable(model.getDataBaseType(), model.getTableNumber_d());
		}
	}
	/**
	 * 行汇总
	 * @param _metaDesigner
	 */
	private void buildSumListMeta(MetaDesigner _metaDesigner) {
		// The list title is the display name followed by the database type text in full-width
		// brackets, for example "Sales（X）" for the name "Sales" and the type text "X".
		_metaDesigner.initListContainerAp(
				MetaUtil.toLocaleString(new LocaleString(String.format("%1$s\uff08%2$s\uff09",
						_metaDesigner.getDisplayName(), model.getDataBaseType().getText()))));
		_metaDesigner.createIndex();
		// The org and period filters differ only in the last flag passed.
		_metaDesigner.addFilterGridViewAp(model.getOrgNumber(), true, false)
				;
		_metaDesigner.addFilterGridViewAp(model.getPeriodNumber(), true, true);
		List<ColumnProp> list = model.getAllColumn();
		for (ColumnProp columnProp : list) {
			if(columnProp instanceof MeasureProp) {
				// Measure columns are sortable only when they are not calculated. Calculated ones
				// get "default" visibility, and the others become hyperlinks.
				List<ListColumnAp> fields=_metaDesigner.addFieldToList(columnProp.getKey(),!((MeasureProp) columnProp).isCalc());//非计算列可以排序
				for (ListColumnAp fie : fields) {
					if(((MeasureProp) columnProp).isCalc())
						fie.setVisible("default");
					else
						fie.setHyperlink(true);
				}
				// Every column, measure or not, is also added a second time under the "qingview"
				// key.
				_metaDesigner.addFieldToList(columnProp.getKey(),"qingview");
				continue;
			}
			_metaDesigner.addFieldToList(columnProp.getKey(),true);
			_metaDesigner.addFieldToList(columnProp.getKey(),"qingview");
		}
		_metaDesigner.addBarItemApToList(OperationLang.linkquerydetails);
		// The export button gets a parameter with byList set to true, so it is configured to
		// export by list.
		ExportParameter par=new ExportParameter();
		par.setByList(true);
		_metaDesigner.addBarItemApToList(OperationLang.exportbylist,par);
		_metaDesigner.addBarItemApToList(OperationLang.view).setVisible("");
		_metaDesigner.addBarItemApToList(OperationLang.refresh);
		_metaDesigner.addBarItemApToList(OperationLang.btn_close);
		_metaDesigner.addListPlugin(MetaUtil.createPlugin("kd.macc.faf.designer.plugin.DynamicModelList"));
		_metaDesigner.getListMetaItemById("fastsearchgridview").setVisible("");
		_metaDesigner.getListMetaItemById("schemefilterview").setVisible("lookup");
	}

	/**
	 * 明细
	 * @param _metaDesigner
	 */
	private void buildDetailListMeta(MetaDesigner _metaDesigner) {
		_metaDesigner.initListContainerAp(
				MetaUtil.toLocaleString(new LocaleString(String.format("%1$s\uff08%2$s\uff09",
						_metaDesigner.getDisplayName(), model.getDataBaseType().getText()))));
		_metaDesigner.createIndex();
		_metaDesigner.addFastsearchgridview("importbatch");
		
		_metaDesigner.addFilterGridViewAp(model.getOrgNumber(), true, false);
		String periodEntityId = model.getPeriodEntityId();
		// The period filter is added only when the period entity is bd_period or
		// pa_analysisperiod; any other entity gets no period filter.
		if ("bd_period".equals(periodEntityId)||"pa_analysisperiod".equals(periodEntityId)) {
			_metaDesigner.addFilterGridViewAp(model.getPeriodNumber(), false, true);
		}
		
		_metaDesigner.addFilterGridViewAp("createtime", false, false);
		_metaDesigner.addSchemeFilterViewAp("createtime");
		if (model.isCK()) {
			_metaDesigner.addListPlugin(MetaUtil.createPlugin(PLUGIN_DETAIL_LIST_SUPPLEMENTARYLISTPLUGIN));
		} else {
			_metaDesigner.addListPlugin(MetaUtil.createPlugin("kd.macc.faf.system.FAFDynamicBuildMetaListPlugin"));
		}
		_metaDesigner.addSingleFieldToList("importbatch").setHyperlink(true);
		List<ColumnProp> allColumn=model.getAllColumn();
		for (ColumnProp columnProp : allColumn) {
			// Calculated measures are left out of the detail list. Only dimension columns are
			// passed true for the second argument, which is the sort flag in the summary list.
			if(columnProp instanceof MeasureProp && ((MeasureProp) columnProp).isCalc())
				continue;
			_metaDesigner.addFieldToList(columnProp.getKey(),columnProp instanceof DimensionProp);
		}
		
		_metaDesigner.addBarItemApToList(OperationLang.importdata);
		// The dropdown entries are attached by the key "importdata", the bar item added on the
		// line before.
		_metaDesigner.addDropdownItemToList("importdata", OperationLang.importdetails);
		_metaDesigner.addDropdownItemToList("importdata", OperationLang.exportdata);
		_metaDesigner.addDropdownItemToList("importdata", OperationLang.exportdata_expt);
		_metaDesigner.addDropdownItemToList("importdata", OperationLang.exportlog);
		_metaDesigner.addBarItemApToList(OperationLang.viewdata);
		_metaDesigner.addBarItemApToList(OperationLang.delete);
		_metaDesigner.addBarItemApToList(OperationLang.refresh);
		_metaDesigner.addBarItemApToList(OperationLang.btn_close);

		// CK models get their own save and delete plugins and no import parameter. Other models
		// get the standard save and delete plugins plus an after-import plugin on "importdata".
		if (model.isCK()) {// 补录底稿
			_metaDesigner.setOperationPlugin("delete", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_DELETE_CK));
			_metaDesigner.setOperationPlugin("save", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_SAVE_CK));
			//不注册导入
		} else {
			_metaDesigner.setOperationPlugin("save", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_SAVE));
			_metaDesigner.setOperationPlugin("delete", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_DELETE));
			_metaDesigner.setOperationImportParameter("importdata", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_IMPORT));
		}
	}

	/**
	 * 标准字段
	 * @param metaDesigner
	 */
	private void addCommonSysFields(MetaDesigner metaDesigner) {
		// These fields are shared by the summary and detail tables. importbatch is the only one
		// added with three extra true flags.
		metaDesigner.addSysField(FieldLang.createtime.createField());
		metaDesigner.addSysField(FieldLang.dimhash.createField());
		metaDesigner.addSysField(FieldLang.importbatch.createField(),true,true,true);//导入批次
		metaDesigner.addSysField(FieldLang.collectstatus.createField());//归集状态
		metaDesigner.addSysField(FieldLang.operationstatus.createField());//操作状态
		metaDesigner.addSysField(FieldLang.offstatus.createField());//抵消状态
		metaDesigner.addSysField(FieldLang.datastatus.createField());// 数据状态
		metaDesigner.addSysField(FieldLang.situationtype.createField());// 情景
		metaDesigner.addSysField(FieldLang.del.createField());//删除标记
	}
	/**
	 * 明细字段
	 * @param metaDesigner
	 */
	private void addDetailSysFields(MetaDesigner metaDesigner) {
		// These fields exist only in the detail table and hold the summary row ID, source bill and
		// form IDs, and log IDs. Together with the indexes on fsummaryid and fsubexeclogid, they
		// tie each detail row to the summary and the execution run.
		metaDesigner.addSysField(FieldLang.summaryid.createField());//总表ID
		metaDesigner.addSysField(FieldLang.sourcebillid.createField());// 源单id
		metaDesigner.addSysField(FieldLang.execlogid.createField());//日志ID
		metaDesigner.addSysField(FieldLang.subexeclogid.createField());//子日志ID
		metaDesigner.addSysField(FieldLang.execparentbillid.createField());// 任务单ID
		metaDesigner.addSysField(FieldLang.sourceformid.createField());// 操作单元ID
		metaDesigner.addSysField(FieldLang.createstamp.createField());// 填检日期
	}
}
