/*
 * Opens a modal simple-formula dialog and runs it for a TagTextFiledData value. openBy reads
 * modeltype, modelid, entityNumber and formulaJson from the data's params map, stores the whole
 * data object as JSON, and builds the field tree from getAllFields(true). It uses the fixed
 * callback id "actionid_set_value_by_dialog". Inside the dialog the formula is loaded, and editing
 * is disabled when onlyView is "true". On OK the formula is translated, its JSON is stored as the
 * data's value and at most 200 characters of the translated text as its text, and that data object
 * is returned to the parent.
 */
package kd.macc.faf.bservice;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.dto.TagTextFiledData;

public class FAFModelFormulaEdit extends FormulaEdit {

	/**
	 * The custom-parameter key under which openBy passes the serialized data object;
	 * getTagTextFiledData parses it back.
	 */
	protected static final String P_DATA = "TagTextFiledData_json";
	private static final Log logger = LogFactory.getLog(FAFModelFormulaEdit.class);
	private static final String FORMID = "faf_botp_simpleformula";
	private static final String CustParamKey_OnlyView = "onlyView";
	
	/**
	 * Holds the data object after the first deserialization, so later calls reuse the same
	 * instance.
	 */
	private TagTextFiledData data;
	
	public static void openBy(AbstractFormPlugin plugin,TagTextFiledData data) {
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId(FORMID);
			//标题
			if(data.getCaption()!=null) {
				fsp.setCaption(data.getCaption());
			}
			// The model type and id are cast from the params map, so a missing key yields null.
			// String.valueOf turns a missing entityNumber into the text "null".
			String modeltype = (String)data.getParams().get("modeltype");
			Long modelId = (Long)data.getParams().get("modelid");
			String entitynumber = String.valueOf(data.getParams().get("entityNumber"));
            fsp.setCustomParam(P_DATA, SerializationUtils.toJsonString(data));	
            fsp.setCustomParam("entitynumber", entitynumber);
			IndexSourceModel indexSourceModel = BusinessDynamicFactory.createIndexSourceModel(modeltype, modelId);
			Set<String> set = indexSourceModel.getAllFields(true);
			TreeNode treeNode = FAFBasicBusinessServiceHelper.buildDynamicPropertyTree(entitynumber, set);
            String treenodes = SerializationUtils.toJsonString(treeNode);
            fsp.setCustomParam("treenodes", treenodes);
            // String.valueOf also turns a missing formulaJson into the text "null" before it is
            // stored as the formula parameter.
            String formulaJson = String.valueOf(data.getParams().get("formulaJson"));
            fsp.setCustomParam("formula", formulaJson);
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            fsp.setCustomParam("functiontypes", FunctionTypes.serializeToXML(functionTypes));
            // Falls back to "false" when the caller's params have no onlyView entry, so the dialog
            // stays editable.
            fsp.setCustomParam(CustParamKey_OnlyView,data.getParams().getOrDefault(CustParamKey_OnlyView, "false"));
            fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
            plugin.getView().showForm(fsp);
		}catch(Exception ex) {
			logger.info("faf-bservice: show faf_botp_simpleformula erro.", ex);
			throw new KDBizException(ex.getMessage());
		}
	}	
	/**
	 * Parses the data object lazily from P_DATA. A parse failure is logged and rethrown with a
	 * "set erro params:" prefix.
	 */
	protected TagTextFiledData  getTagTextFiledData() {
		try {
			if(data == null) {
				 Object value = this.getView().getFormShowParameter().getCustomParam(P_DATA);
	    		 data = SerializationUtils.fromJsonString((String) value, TagTextFiledData.class);
			}
			return data;
		} catch (Exception ex) {
			logger.error("[faf] model formula set", ex);
			throw new KDBizException("set erro params: " + ex.getMessage());
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			String conditonJson = (String)this.getView().getFormShowParameter().getCustomParam("formula");
			CRFormula formulaObj = deserialize(conditonJson);
            this.setFormulaObj(formulaObj);
            String isRefrenced = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_OnlyView);
	         // Only the exact string "true" disables the expression tab and the OK button; this
	         // dialog has no filter grid to disable.
	         if("true".equals(isRefrenced)) {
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
        if ("btnok".equalsIgnoreCase(key)) {
        	// The data is fetched outside the try block, so a failure to parse it surfaces as an
        	// exception rather than as the syntax-error notice.
        	TagTextFiledData data =  this.getTagTextFiledData();
        	try {
        		String formulaJson = (String)this.getView().getFormShowParameter().getCustomParam("formula");
    			CRFormula formulaObj = deserialize(formulaJson);
                 this.getFormulaObj(formulaObj);
     			String expression = formulaObj.getExpression();
 				this.tranExpression(expression);
 				String tranExpr = this.tranFormula(formulaObj);
 				formulaObj.setExprTran(tranExpr);
 				String exprTran = formulaObj.getExprTran();
 				data.setValue(SerializationUtils.toJsonString(formulaObj));
 				// The text is capped at 200 characters: a 250-character translation keeps its
 				// first 200, and a 120-character one is kept whole.
 				data.setText(exprTran.substring(0, Math.min(exprTran.length(), 200)));
			}catch(Exception exp) {
				logger.error("[faf] model formula edit", exp);
				getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s。", "FAFModelFormulaEdit_0", "macc-faf-formplugin", new Object[0]), exp.getCause() != null?exp.getCause().getMessage():exp.getMessage()));
				return;
			}
        	// The returned object is the cached data instance, now carrying the new value and
        	// text.
        	this.getView().returnDataToParent(data);
            this.getView().close();
		} else {
        	if(!this.clickCompareButton(key)) {
                super.click(evt);
        	}
        }
	}
	
	 /**
	  * Maps only btnnotequal to "!=" and inserts it into fexpression. It returns false for any
	  * other key, so click passes that key to the superclass.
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

}
