/*
 * Builds lookup (F7) list dialogs for base data. openF7List builds and at once shows a modal,
 * single-select lookup list, with an optional "in" filter and custom params.
 * createFieldF7ShowParameter reads a base-data field's entity and layout from metadata. It then
 * passes them to createF7ShowParameter, which returns a list parameter without showing it. That
 * parameter can have rows preselected, with each key converted to the entity's primary-key type.
 */
package kd.macc.faf.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class BaseDataUtil {

	public static void openF7List(AbstractFormPlugin that, String datarequest, String closeCallBackName,
			String filterName, Collection filterCollections, Map<String, Object> customParams) {
		ListShowParameter listShowParameter = new ListShowParameter();
		// The "in" filter is added only when both a field name and a non-empty collection are
		// given; otherwise the list is unfiltered.
		if (StringUtils.isNotEmpty(filterName) && !CollectionUtils.isEmpty(filterCollections)) {
			ListFilterParameter filterParam = listShowParameter.getListFilterParameter();
			filterParam.getQFilters().add(new QFilter(filterName, "in", filterCollections));
		}

		listShowParameter.setLookUp(true);
		listShowParameter.setMultiSelect(false);

		listShowParameter.setBillFormId(datarequest);

		// customParams is iterated without a null check, so callers pass an empty map when they
		// have no params.
		Iterator<Map.Entry<String, Object>> iterator = customParams.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			String key = next.getKey();
			Object value = next.getValue();
			listShowParameter.setCustomParam(key, value);
		}

		if (StringUtils.isNotEmpty(closeCallBackName)) {
			// The callback targets the plugin by class name, and only when a callback action name
			// is given.
			listShowParameter.setCloseCallBack(new CloseCallBack(that.getClass().getName(), closeCallBackName));
		}

		listShowParameter.setFormId("bos_listf7");
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		listShowParameter.setShowTitle(false);

		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		listShowParameter.getOpenStyle().setInlineStyleCss(css);
		that.getView().showForm(listShowParameter);
	}
	
	/**
	 * 根据当前实体和字段获取基础资料F7对话框ShowParameter
	 *
	 * @return ListShowParameter 列表对话框
	 */
	public static ListShowParameter createFieldF7ShowParameter(String entitynumber, String propName,
			boolean isMultiSelect, String selectedRow) {
		try {
			// The property must be a BasedataProp; a cast failure or a missing entity is rethrown
			// as KDBizException carrying only the original message.
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
			DynamicProperty property = dataEntityType.getProperty(propName);
			return createF7ShowParameter(((BasedataProp)property).getBaseEntityId(), ((BasedataProp)property).getLayoutId(), isMultiSelect, selectedRow);
		} catch (Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	/**
	 * 以实体编号为FormId创建F7对话框
	 * 
	 * @param baseEntityId 基础资料编号
	 * @param isMultiSelect 是否多选
	 * @param selectedRow 默认选中行
	 * @return ListShowParameter 列表对话框
	 */
	public static ListShowParameter createF7ShowParameter(String baseEntityId, boolean isMultiSelect, String selectedRow) {
		// The entity number also serves as the list layout id.
		return createF7ShowParameter(baseEntityId, baseEntityId, isMultiSelect, selectedRow);
	}
	
	/**
	 * 以实体编号+列表布局创建F7对话框
	 * 
	 * @param baseEntityId 基础资料编号
	 * @param layoutId 列表布局
	 * @param isMultiSelect 是否多选
	 * @param selectedRow 默认选中行
	 * @return ListShowParameter 列表对话框
	 */
	public static ListShowParameter createF7ShowParameter(String baseEntityId, String layoutId, boolean isMultiSelect,  String selectedRow) {
		if (StringUtils.isBlank(layoutId)) {
			// A blank layout id falls back to the entity number.
			layoutId = baseEntityId;
		}
		ListShowParameter lsp = CoreShowFormHelper.createShowListForm(layoutId, isMultiSelect);
		// The literal string "null" counts as no selection, like a blank value.
		if (StringUtils.isNotBlank(selectedRow) && !Objects.equals("null", selectedRow)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
			ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
			if (isMultiSelect) {
				// Splits on commas, drops blanks, converts each key to the primary-key type and
				// removes duplicates; with a long key, "101,,102,101" becomes [101L, 102L], and a
				// non-numeric part throws NumberFormatException.
				Object[] pkIds = Arrays.stream(selectedRow.split(","))
						  .filter(StringUtils::isNotBlank)
						  .map(row -> {
							  if(primaryKey instanceof VarcharProp) {
								  return String.valueOf(row);
							  } else if(primaryKey instanceof LongProp) {
								  return Long.valueOf(String.valueOf(row));
							  }
							  return null;
						  })
						  .distinct()
						  .toArray();
				lsp.setSelectedRows(pkIds);
				
			} else {
				// For a single selection, only varchar and long keys are handled; with any other
				// key type, no row is preselected.
				if(primaryKey instanceof VarcharProp) {
					lsp.setSelectedRow(selectedRow);
				} else if(primaryKey instanceof LongProp) {
					lsp.setSelectedRow(Long.valueOf(selectedRow));
				}
			}
		}
		return lsp;
	}
}
