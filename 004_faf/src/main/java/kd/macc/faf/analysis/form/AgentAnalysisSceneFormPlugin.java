/*
 * Drives the analysis-scene edit form. It limits the parent picker to first-level parent scenes
 * and asks for confirmation before switching on the parent flag clears the index entries. It also
 * spreads evaluation weights evenly over the index rows on the average-weight operation. The flag
 * change and its confirmation are split across propertyChanged and confirmCallBack, linked by a
 * callback id and a serialized ChangeDataDTO carried as the confirm's custom value. Each handler
 * hands exceptions to PluginExceptionHelper.
 */
package kd.macc.faf.analysis.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.dto.ChangeDataDTO;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

/** 
 * @desc: 代理经营分析 - 分析场景 - 分析场景创建与编辑的表单插件
 */
public class AgentAnalysisSceneFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	//均分权重操作标识
	private static final String OP_AVERAGEDIVIDEWEIGHT = "averagedivideweight";
	//指标分录标识
	private static final String ENTRY_INDEX = "indexentry";
	//指标是否评估指标字段标识
	private static final String FIELD_INDEXEVALUATE = "indexevaluate";
	//指标权重字段标识
	private static final String FIELD_EVALUATEWEIGHT = "evaluateweight";
	//上级字段标识
	private static final String FIELD_PARENT = "parent";
	//父级开关字段标识
	private static final String FIELD_ISPARENT = "isparent";
	//指标字段标识
	private static final String FIELD_AGENTINDEX ="agentindex";
	//切换父级开关二次确认标识
	private static final String CALLBACK_CHANGE_ISPARENT = "change_isparent";
	
	@Override
	public void registerListener(EventObject e) {
		BasedataEdit parentScene = (BasedataEdit)this.getControl(FIELD_PARENT);
		parentScene.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();//取出哪个字段触发了F7
		ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
		try {
			// Adds to the picker's own filter list, so only scenes flagged as parent and at level
			// 1 can be chosen.
			if(FIELD_PARENT.equals(key)) {//过滤上级分析场景参照
				qFilters.add(new QFilter(FIELD_ISPARENT,"=",'1'));//父级开关属于父场景
				qFilters.add(new QFilter("level","=",1));//层级属于一级
			}	
		}catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String key = args.getProperty().getName();
		Object newValue = args.getChangeSet()[0].getNewValue();
		IDataModel model = this.getModel();
		try {
			// Only switching the flag on is checked; switching it off, or changing any other
			// field, passes through untouched.
			if(FIELD_ISPARENT.equals(key) && Boolean.TRUE.equals(newValue)) {
				//父级开关修改为true，提示再次确认，指标分录是否为空
				DynamicObjectCollection indexEntryCol = (DynamicObjectCollection)model.getEntryEntity(ENTRY_INDEX);
				// The prompt appears only if some index row already has an index chosen. Otherwise
				// the flag simply stays on and the rows are left as they are.
				if(indexEntryCol.stream().anyMatch(dy -> dy.getDynamicObject(FIELD_AGENTINDEX) != null)) {
					// The change set travels in the confirm's custom value, so confirmCallBack can
					// restore the old flag value if the user declines.
					ChangeDataDTO changeDataDTO = new ChangeDataDTO(key, args.getChangeSet());
					ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_CHANGE_ISPARENT, this);
					this.getView().showConfirm(ResManager.loadKDString("开启父级分析场景开关，会清空已维护的指标信息，请确认是否继续操作？", "AgentAnalysisSceneFormPlugin_0", "macc-faf-formplugin", new Object[0]),
							null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null,SerializationUtils.toJsonString(changeDataDTO));
				}
			}
		}catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		try {
			if(CALLBACK_CHANGE_ISPARENT.equals(callBackId)) {
				String customVaule = evt.getCustomVaule();
				ChangeDataDTO dto  = (ChangeDataDTO)SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
				MessageBoxResult result = evt.getResult();
				// On Yes the flag keeps its new value, the evaluate-index field is set to true,
				// and every row of the index entry is deleted.
				if(MessageBoxResult.Yes.equals(result)) {
					model.setValue(FIELD_INDEXEVALUATE, true);
					model.deleteEntryData(ENTRY_INDEX);
				}else {
					//取消操作，将父级开关字段值改为原来的值
					Object oldValue = dto.getOldValue();
					model.setValue(dto.getPropName(), oldValue);
					view.updateView(FIELD_ISPARENT);		
				}
			}
		}catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		try {
			switch(operateKey) {
				case OP_AVERAGEDIVIDEWEIGHT :
					averageDivideWeight();//均分权重	
					break;
			}
		}catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}
	/**
	 * 
	 * @Desc 均分权重按钮逻辑  保留四位小数，尾差修正在第一个和最后一个（优先修正给第一个分录，如果尾差为负，则使用最后一个分录修正）
	 * 
	 */
	private void averageDivideWeight() {
		IDataModel model = this.getModel();
		DynamicObjectCollection indexEntryCol = (DynamicObjectCollection)model.getEntryEntity(ENTRY_INDEX);
		int rowCount = indexEntryCol.getRowCount();
		// An empty entry returns at once, which also keeps the divide below from dividing by zero.
		if(rowCount == 0) {
			return;
        }
		// Each row gets 1/rowCount rounded half-up to four decimals, and the tail is the gap to 1.
		// For 3 rows: 0.3333, times 3 is 0.9999, giving a tail of 0.0001. For 6 rows: 0.1667,
		// times 6 is 1.0002, giving a tail of -0.0002.
		BigDecimal avgWeight = BigDecimal.ONE.divide(new BigDecimal(rowCount),4,RoundingMode.HALF_UP);
		BigDecimal tailDiffWeight = BigDecimal.ONE.subtract(avgWeight.multiply(new BigDecimal(rowCount)));
		for (int i = 0; i < rowCount; i++) {
			//尾差处理，补给第一个，如果尾差为负，则补给最后一个，否则均分权重
			if(i == 0&&tailDiffWeight.compareTo(BigDecimal.ZERO) > 0) {
				model.setValue(FIELD_EVALUATEWEIGHT, avgWeight.add(tailDiffWeight), i);
			}else if(i == rowCount-1&&tailDiffWeight.compareTo(BigDecimal.ZERO) < 0 ){
				model.setValue(FIELD_EVALUATEWEIGHT, avgWeight.add(tailDiffWeight), i);
			}else {
				model.setValue(FIELD_EVALUATEWEIGHT, avgWeight, i);
			}
		}
	}
	
}
