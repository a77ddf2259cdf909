/*
 * Runs a measure-picking dialog: on creation it fills the entry grid with one row per item of a
 * JSON list that the parent form passes as the measure_json custom parameter. When OK is clicked,
 * it returns the measure number of a selected row to the parent and closes, or shows a tip if no
 * row is selected.
 */
package kd.macc.faf.dataquery.query;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

/**
 * <p>选择度量
 * 
 */
public class FAFDataQuerySelectMeasureFormPlugin extends AbstractFormPlugin {
	// 自定义参数：度量信息JSON
	public static final String MEASURE_JSON = "measure_json";
	// 字段录入Key
	public static final String MEASURE_NUM = "measure_num";
	/**
	 * Serves both as an entry field key and as the key read from each JSON item; MEASURE_NUM is
	 * used the same way.
	 */
	public static final String MEASURE_NAME = "measure_name";
	/**
	 * The only key in the map returned to the parent.
	 */
	public static final String SELECTED_MEASURE_NUM = "selected_measure_num";
	
	@Override
	public void registerListener(EventObject evt) {
		// OK is the only button with a click listener, so click handles nothing else.
		addClickListeners("btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		try {
			String measureJson = (String) this.getView().getFormShowParameter().getCustomParam(FAFDataQuerySelectMeasureFormPlugin.MEASURE_JSON);
			// Without the parameter, the grid is left empty.
			if (StringUtils.isEmpty(measureJson)) {
				return;
			}
			List<Map<String, String>> measures = SerializationUtils.fromJsonStringToList(measureJson, Map.class);
			if (!CollectionUtils.isEmpty(measures)) {
				IDataModel model = this.getModel();
				model.beginInit();
				// Creates one row per measure in a single call, then fills each row by its index.
				model.batchCreateNewEntryRow("field_entry", measures.size());
				for (int i = 0; i < measures.size(); i++) {
					Map<String, String> measureMap = measures.get(i);
					model.setValue(FAFDataQuerySelectMeasureFormPlugin.MEASURE_NAME, measureMap.get(FAFDataQuerySelectMeasureFormPlugin.MEASURE_NAME), i);
					model.setValue(FAFDataQuerySelectMeasureFormPlugin.MEASURE_NUM, measureMap.get(FAFDataQuerySelectMeasureFormPlugin.MEASURE_NUM), i);
				}
				model.endInit();
			}
		} catch (Exception  e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}	
	
	@Override
	public void click(EventObject evt) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		try {
			String clickKey = ((Control)evt.getSource()).getKey();
			switch (clickKey) {
			case "btnok":
				EntryGrid entry = (EntryGrid)this.getControl("field_entry");
				int[] selectRows = entry.getSelectRows();
				// With nothing selected, a tip is shown and the dialog stays open.
				if (selectRows.length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择度量。", "FAFDataQuerySelectMeasureFormPlugin_0", "macc-faf-formplugin", new Object[]{}));
					return;
				}
				Map<String, String> returnData = new HashMap<>(1);
				// Each selected row writes the same key, so only the last one survives; for
				// example, rows [0, 2] return the number from row 2.
				for (int selectRow : selectRows) {
					returnData.put(FAFDataQuerySelectMeasureFormPlugin.SELECTED_MEASURE_NUM, (String) model.getValue(FAFDataQuerySelectMeasureFormPlugin.MEASURE_NUM, selectRow));
				}
				// 把选中的度量编号传到父页面
				view.returnDataToParent(returnData);
				view.close();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}
}
