/*
 * Runs a modal dialog that edits mapping rows, each pairing a measure field with a dimension
 * value, and hands the result back to the calling form. openBy puts the TagTextFiledData, as JSON,
 * into the dialog's show parameters. Inside the dialog, the inherited getTagTextFiledData supplies
 * that data. One lazily built DynamicEntryApBuilder adds the combo and dimension columns to the
 * entry. initialize, getEntityType, afterCreateNewData and btnOk all use that same builder, so
 * they agree on the columns. btnOk turns the rows into JSON with field names and SQL types, and
 * returns the data to the parent through the "actionid_set_value_by_dialog" callback.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.bservice.meta.DimensionDynamicField;
import kd.macc.faf.bservice.meta.DynamicEntryApBuilder;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.dialog.SetValueAbstractDialogPlugin;
import kd.macc.faf.dto.TagTextFiledData;
import kd.macc.faf.enums.SelectTypeEnum;

public class SyncdataschemaCol2RowPlugin extends SetValueAbstractDialogPlugin {
	private static final String FORMID = "faf_syncdataschemacol2row";
	private static final String ENTRY_ENTITY = "entryentity";
	
	/**
	 * Created on the first call to createDynamicEntryApBuilder and reused after that, so every
	 * form event sees the same dynamic entry fields.
	 */
	private DynamicEntryApBuilder entryApBuilder;

	public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data) {

		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId(FORMID);
			fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
			fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
			// data.getStatus() must be the name of an OperationStatus constant; otherwise valueOf
			// throws, the catch below shows a notification and the form is not opened.
			fsp.setStatus(OperationStatus.valueOf(data.getStatus()));

			plugin.getView().showForm(fsp);
		} catch (Exception ex) {
			ViewHelper.showNotification(plugin.getView(), "", ex);
		}
	}
	
	private DynamicEntryApBuilder createDynamicEntryApBuilder() {
		// Lazy creation: initialize is normally the first caller, and later callers reuse the
		// fields built here.
		if (this.entryApBuilder == null) {
			this.entryApBuilder = new DynamicEntryApBuilder(this.getView(), ENTRY_ENTITY);
			TagTextFiledData data = getTagTextFiledData();
			@SuppressWarnings("unchecked")
			Map<String, String> measureFieldsMap = (Map<String, String>)FAFUtils
					.cast(data.getParams().get("matchMeasureFields"));
			if (measureFieldsMap != null) {
				List<ComboItem> list = new ArrayList<>(measureFieldsMap.size());
				Set<Map.Entry<String, String>> entries = measureFieldsMap.entrySet();
				int i = 0;
				// Each map key becomes a combo value and each map value becomes its caption, with
				// indexes in iteration order; for example {"amt":"Amount","qty":"Qty"} gives items
				// 0→amt and 1→qty.
				for (Map.Entry<String, String> entry : entries) {
					list.add(new ComboItem(i++, new LocaleString(entry.getValue()), entry.getKey()));
				}
				this.entryApBuilder.addComboField("measurefield", new LocaleString(SelectTypeEnum.MEASUREFIELD.getText()),
						list).getField().setMustInput(true);
				
				// A missing "dimension" param falls back to 0L before the pa_dimension record is
				// loaded from cache; the measure combo and dimension field are added, both
				// required, only when matchMeasureFields is present.
				Object dimensionPk = data.getParams().getOrDefault("dimension", 0l);
				DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPk, "pa_dimension");
				DimensionDynamicField dynamicField = new DimensionDynamicField(dimension);
				this.entryApBuilder.addField(dynamicField).getField().setMustInput(true);
			}
		}
		return this.entryApBuilder;
	}
	
	@Override
	public void initialize() {
		super.initialize();
		this.createDynamicEntryApBuilder().initialize();
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		this.createDynamicEntryApBuilder().getEntityType(e);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try {
			this.createDynamicEntryApBuilder().afterCreateNewData();
			TagTextFiledData data = getTagTextFiledData();
			Object dimensionPk = data.getParams().getOrDefault("dimension", 0l);
			// Sets the dimension on the model from the params, because btnOk later reads it back
			// from the model and not from the params.
			this.getModel().setValue("dimension", dimensionPk);
			
			String value = data.getValue();
			if (StringUtils.isNotBlank(value)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> entryData = (Map<String, Object>)SerializationUtils.fromJsonString(value, Map.class);
				@SuppressWarnings("unchecked")
				List<String> fieldNames = (List<String>)FAFUtils.cast(entryData.get("fieldNames"));
				@SuppressWarnings("unchecked")
				List<List<Object>> list = (List<List<Object>>)FAFUtils.cast(entryData.get(ENTRY_ENTITY));
				// Columns come from the saved fieldNames, so each saved row's values line up with
				// them by position.
				TableValueSetter vs = new TableValueSetter(fieldNames.toArray(new String[0]));
				for (List<Object> objects : list) {
					vs.addRow(objects.toArray());
				}
				// Existing rows are replaced only when at least one saved row was parsed; with no
				// saved rows, the freshly created entry is kept.
				if (vs.getCount() > 0) {
					this.getModel().deleteEntryData(ENTRY_ENTITY);
					((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(ENTRY_ENTITY, vs);
				}
				this.getView().updateView(ENTRY_ENTITY);
			}
		} catch (Exception ex) {
			// A parse or cast failure is only shown to the user, and the dialog stays open with
			// whatever was set before the failure.
			ViewHelper.showNotification(getView(), "", ex);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}

	@Override
	protected void btnOk() {
		TagTextFiledData data = getTagTextFiledData();
		Map<String, Object> map = new LinkedHashMap<>();
		DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
		map.put("dimension", dimension.getPkValue());
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// Names and types both come from the builder's row meta, so the index of each column in
		// fieldNames matches its index in fieldDataTypes and in every row array.
		RowMeta rowMeta = this.createDynamicEntryApBuilder().getRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		map.put("fieldNames", fieldNames);
		Object[] datatypes = Arrays.stream(rowMeta.getDataTypes())
				.map(DataType::getSqlType)
				.toArray();
		map.put("fieldDataTypes", datatypes);
		List<Object[]> list = new ArrayList<>(entryEntity.size());
		Map<String, Integer> duplicate = new HashMap<>();
		for (int row = 0; row < entryEntity.size(); row++) {
			DynamicObject dynamicObject = (DynamicObject)entryEntity.get(row);
			Object[] objs = new Object[fieldNames.length];
			for(int i = 0; i < fieldNames.length; i++) {
				Object object = dynamicObject.get(fieldNames[i]);
				// Base-data values are stored as their primary keys and nulls as empty strings, so
				// each row array holds only plain values that JSON can carry.
				if (object instanceof DynamicObject) {
					objs[i] = ((DynamicObject)object).getPkValue();
				} else if(object != null){
					objs[i] = object;
				} else {
					objs[i] = "";
				}
			}
			// The first column is both the skip test and the duplicate key. For example, if rows 2
			// and 5 share "amt", the map holds amt→2, the tip reports rows 2 and 5, and nothing is
			// returned to the parent.
			String collect = String.valueOf(objs[0]);
			if (StringUtils.isEmpty(collect)) {
				continue;
			}
			if (duplicate.containsKey(collect)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("映射值设置第%1$s行与第%2$s行“数据源度量”重复，请修改后重试。", "SyncdataschemaCol2RowPlugin_1", "macc-faf-formplugin" ), duplicate.get(collect), row + 1));
				return;
			}
			duplicate.put(collect, row + 1);
			list.add(objs);
		}
		// An empty map means no row with a non-empty first column was kept, so the user is asked
		// to fill in the mapping.
		if (duplicate.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写“映射值设置”。", "SyncdataschemaCol2RowPlugin_2", "macc-faf-formplugin" ));
			return;
		}
		map.put(ENTRY_ENTITY, list);
		// Keys are stored in insertion order: dimension, fieldNames, fieldDataTypes, entryentity.
		data.setValue(SerializationUtils.toJsonString(map));
		data.setText(ResManager.loadKDString("已配置", "SyncdataschemaCol2RowPlugin_3", "macc-faf-formplugin" ));
		this.getView().returnDataToParent(data);
		this.getView().close();
	}
}
