/*
 * Opens a modal dialog for editing a filter condition on an index source model, then runs that
 * dialog. openBy packs everything the dialog needs into custom parameters on a FormShowParameter:
 * the entity number, a serialized field tree limited to the model's fields, the formula JSON, the
 * common function list, and the model type, id and onlyView flag. afterCreateNewData reads these
 * back to load the formula and to give the filter grid columns clipped to the model; it disables
 * editing when onlyView is "true". On OK the formula is translated and returned to the parent as a
 * map. The filter grid's F7 lookups are narrowed by a lazily created model that is shared with
 * column clipping.
 */
package kd.macc.faf.bservice;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.bservice.index.IndexSourceModel;

/**
 * Extends the platform condition editor and registers itself as the filter grid's F7 listener.
 */
public class FAFModelConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {
	
	private static final Log logger = LogFactory.getLog(FAFModelConditionEdit.class);
	
	private static final String FORMID = "faf_botp_condition";
	private static final String CustParamKey_Modeltype = "modeltype";
	private static final String CustParamKey_ModelId = "modelId";
	private static final String CustParamKey_OnlyView = "onlyView";
	private static final String P_CONDITIONJSON = "conditionJson";
	private static final String P_CONDITIONJSONDESC = "conditionDesc";
	
	/**
	 * Created on first use by getIndexSourceModel from the modeltype and modelId custom
	 * parameters, then reused by beforeF7Select and removeInvalidFilterColumns.
	 */
	private IndexSourceModel model;
	
	/**
	 * Any failure while building or showing the form is logged at info level and rethrown as a
	 * KDBizException that carries only the message.
	 */
	public static void openBy(AbstractFormPlugin plugin, String actionId, ConditionViewParam param) {
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId(FORMID);
			fsp.setCaption(ResManager.loadKDString("维度过滤条件", "FAFModelConditionEdit_0", "macc-faf-formplugin", new Object[0]));
            String entitynumber = param.getEntitynumber();
            fsp.setCustomParam("entitynumber", entitynumber);
			IndexSourceModel indexSourceModel = BusinessDynamicFactory.createIndexSourceModel(param.getModeltype(), param.getModelId());
			// The field set passed here comes from getAllFields(false), whereas the formula editor
			// uses true; the tree built from it is what the dialog offers for selection.
			Set<String> set = indexSourceModel.getAllFields(false);
			TreeNode treeNode = FAFBasicBusinessServiceHelper.buildDynamicPropertyTree(entitynumber, set);
            String treenodes = SerializationUtils.toJsonString(treeNode);
            fsp.setCustomParam("treenodes", treenodes);
            // The stored complex JSON goes through compatibilityJsonText before it becomes the
            // dialog's formula parameter, which afterCreateNewData and click deserialize.
            String formula =FAFBasicBusinessServiceHelper.compatibilityJsonText( param.getComplexJson());
        	fsp.setCustomParam("formula", formula);
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            fsp.setCustomParam("functiontypes", FunctionTypes.serializeToXML(functionTypes));
        	
            // These three keys are read back inside the dialog: model type and id by
            // getIndexSourceModel, and onlyView by afterCreateNewData.
            fsp.setCustomParam(CustParamKey_Modeltype, param.getModeltype());
            fsp.setCustomParam(CustParamKey_ModelId, param.getModelId());
            fsp.setCustomParam(CustParamKey_OnlyView, param.getOnlyView());
            // The callback carries actionId, so the caller can tell this dialog's result apart;
            // the returned data is the map built in click.
            fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
            plugin.getView().showForm(fsp);
		}catch(Exception ex) {
			logger.info("faf-bservice: show faf_botp_condition erro.", ex);
			throw new KDBizException(ex.getMessage());
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		 // The listener is added after the superclass registration, so beforeF7Select runs for F7
		 // fields picked inside ffiltergrid.
		 super.registerListener(e);
         FilterGrid filterGrid = ((FilterGrid)this.getControl("ffiltergrid"));
		 filterGrid.addBeforeF7SelectListener(this);
     }

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			// The formula is the one openBy stored; it is loaded before any columns are set.
			String conditonJson = (String)this.getView().getFormShowParameter().getCustomParam("formula");
			CRFormula formulaObj = deserialize(conditonJson);
            this.setFormulaObj(formulaObj);
            String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
			// When no entity number was passed, the filter grid is left without columns or an
			// entity.
			if(StringUtils.isNotBlank(entityNumber)) {
				 MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				 FilterFieldBuildOption option = new FilterFieldBuildOption();
			     option.setCompatibleProductMode(true);
			     option.getSelectedEntity().add(entityNumber);
				 
				 List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
	             FilterGrid filterGrid = (FilterGrid)this.getView().getControl("ffiltergrid");
	             // The full column list for the entity is cut down by ViewHelper to what the index
	             // source model allows.
	             filterGrid.setFilterColumns(removeInvalidFilterColumns(cols));
	             filterGrid.setEntityNumber(entityNumber);
			}
			 String isRefrenced = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_OnlyView);
	         // Only the exact string "true" switches the dialog to read-only, disabling the grid,
	         // the expression tab and the OK button.
	         if("true".equals(isRefrenced)) {
	    		 this.getView().setEnable(Boolean.FALSE, new String[]{"ffiltergrid"});
	    		 this.getView().setEnable(Boolean.FALSE, new String[]{"tabpageap_expression"});
	    		 this.getView().setEnable(Boolean.FALSE, new String[]{"btnok"});
	    	}
		}catch(Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		try {
			 super.afterBindData(e);
		}catch(Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	@Override
	public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        // The key is compared case-insensitively; every other button goes to the compare-button
        // check and then to the superclass.
        if ("btnok".equalsIgnoreCase(key)) {
        	// The formula is deserialized again from the open parameter and passed to the
        	// inherited getFormulaObj before its expression is read.
        	String conditonJson = (String)this.getView().getFormShowParameter().getCustomParam("formula");
			CRFormula formulaObj = deserialize(conditonJson);
            this.getFormulaObj(formulaObj);
			try {
				String expression = formulaObj.getExpression();
				// A failure in tranExpression or tranFormula leaves the dialog open with an error
				// notice. The notice shows the cause's message when there is one: a wrapped
				// exception whose cause says "bad token" shows "bad token", not the wrapper's
				// text.
				this.tranExpression(expression);
				String tranExpr = this.tranFormula(formulaObj);
				formulaObj.setExprTran(tranExpr);
			}catch(Exception exp) {
				getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s。", "FAFModelConditionEdit_1", "macc-faf-formplugin", new Object[0]), exp.getCause() != null?exp.getCause().getMessage():exp.getMessage()));
				return;
			}
			Map<String, Object> params = new HashMap<>();
			// The parent gets the full formula JSON under conditionJson, and under conditionDesc a
			// fixed localized "click to view" label rather than the expression.
			params.put(P_CONDITIONJSON, SerializationUtils.toJsonString(formulaObj));
			params.put(P_CONDITIONJSONDESC, ResManager.loadKDString("点击查看","FAFModelConditionEdit_2", "macc-faf-formplugin", new Object[0]));
			this.getView().returnDataToParent(params);
            this.getView().close();
		} else {
        	if(!this.clickCompareButton(key)) {
                super.click(evt);
        	}
        }
	}
	
	/**
	 * Only btnnotequal is handled here: it inserts "!=" into the fexpression field and returns
	 * true. Any other key leaves compareValue empty and returns false, so the caller falls through
	 * to the superclass.
	 */
	private boolean clickCompareButton(String compareKey) {
        String compareValue = "";
        if (compareKey.equals("btnnotequal")) {
            compareValue = "!=";
        } 
        if (!StringUtils.isBlank(compareValue)) {
            FormulaEditHelper.insertExpression(this.getView(), compareKey, "fexpression", compareValue);
            return true;
        } else {
            return false;
        }
    }
	
	@Override
	public void beforeF7Select(final BeforeFilterF7SelectEvent evt) {
		// The filter added depends on the field being looked up and comes from the cached index
		// source model.
		evt.addCustomQFilter(this.getIndexSourceModel().getDimensionQFilter(evt.getFieldName()));
	}
	
	private IndexSourceModel getIndexSourceModel() {
        if(model == null) {
        	// Both values come from the parameters set in openBy; the model id is cast to Long.
        	String modelType = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_Modeltype);
        	Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam(CustParamKey_ModelId);
        	model = BusinessDynamicFactory.createIndexSourceModel(modelType, modelId);
        	model.getEntitynumber();
        }
		return model;
	}
	
	private  List<Map<String, Object>> removeInvalidFilterColumns( List<Map<String, Object>> cols){
		 // Delegates to ViewHelper.clipFilterColumns with the shared model, which creates that
		 // model on first use.
		 return ViewHelper.clipFilterColumns(this.getIndexSourceModel(), cols);
	}
	

}
