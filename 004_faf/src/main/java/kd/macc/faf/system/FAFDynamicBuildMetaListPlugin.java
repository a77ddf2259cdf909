/*
 * Customizes a supplementary-data list built from an analysis model. It narrows the filter panel
 * to the organizations the current user is permitted to see and to the model's periods, scopes F7
 * pickers, and gates the view, delete, import and export actions. filterContainerInit runs first
 * and records the organization dimension field in the page cache under orgField.
 * filterContainerBeforeF7Select and beforeDoOperation later read that entry to apply the same
 * organization permission. The toolbar delete button goes through itemClick, which invokes the
 * delete operation, so beforeDoOperation checks the operation permission and then, for non-super
 * users, checks each row's organization. Super users skip every organization restriction.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.macc.faf.dataquery.query.FAFDataQueryReviewFormPlugin;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.designer.supplementary.AbstractSupplementaryListPlugin;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFDataQueryHelper;
import kd.macc.faf.util.BusinessPermissionHelper;
import kd.macc.faf.util.DateUtil;

/**
 * 动态构建元数据列表插件。
 *
 */
public class FAFDynamicBuildMetaListPlugin extends AbstractSupplementaryListPlugin {

	public static final Log log = LogFactory.getLog(FAFDynamicBuildMetaListPlugin.class);


	@Override
	public void registerListener(EventObject e) {
		// Routes these two toolbar items to itemClick, which handles only these keys.
		addItemClickListeners("viewdata", "delete");
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		super.filterContainerInit(e);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// In lookup mode the filter panel keeps the base class setup, so none of the organization,
		// period or create-time defaults below apply.
		if (listShowParameter.isLookUp()) {
			return;
		}
		try {
			long currUserId = RequestContext.get().getCurrUserId();
			if (!PermissionServiceHelper.isSuperUser(currUserId)) {
				filterInitOrg(e, currUserId);
			}
			filterInitPeriod(e);
			filterInitCreateTime(e);
		} catch (Exception ex) {
			// Any failure while reading permissions or periods is shown as a notification instead
			// of propagating, so the list still opens with whatever filter setup finished before
			// the error.
			ViewHelper.showNotification(this.getView(), "", ex);
		}
	}

	/**
	 * Rebuilds the options of the first common filter column as the organizations for which the
	 * user holds the given permission item in the analysis system setting app, and caches that
	 * column's dimension prefix. Only the first column is treated as the organization filter.
	 */
	public void filterInitOrg(FilterContainerInitArgs e, Long currUserId) {
		List<FilterColumn> commonFilterColumns = e.getCommonFilterColumns();
		if (commonFilterColumns != null) {
			FilterColumn filterColumn = commonFilterColumns.get(0);
			String fieldName = filterColumn.getFieldName();
			// 维度可过滤字段：维度编码.id、维度编码.名称(原始名称或多语言名称)
			if (fieldName.contains(".")) {
				// For a field such as org.name the cached value is org. Later org.id or org.name
				// in an F7 event, and the delete check, both look this key up.
				this.getPageCache().put("orgField", fieldName.split("\\.")[0]);
			}
			List<ComboItem> comboItems = null;
			if (filterColumn instanceof SchemeFilterColumn) {
				comboItems = ((SchemeFilterColumn) filterColumn).getComboItems();
			} else if (filterColumn instanceof CommonFilterColumn) {
				comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
			}
			if (comboItems != null && !comboItems.isEmpty()) {
				// Existing options are cleared before the permission query, so a user with no
				// permitted organizations is left with an empty option list.
				comboItems.clear();
				List<Long> permissionOrgIds = BusinessPermissionHelper.getUnionAppPermissionList(currUserId, "pa_anasystemsetting", "3KAS06ROI392");
				// 有权限组织内的组织创建全部组织下
				if (permissionOrgIds == null || permissionOrgIds.isEmpty()) {
					return;
				}
				QFilter orgIdFilter = new QFilter("id", "in", permissionOrgIds);
				try (DataSet orgDs = QueryServiceHelper.queryDataSet(FAFDynamicBuildMetaListPlugin.class.getName(),
						"bos_org", "id,name", orgIdFilter.toArray(), null)) {
					if (orgDs == null) {
						return;
					}
					// 下拉选显示20条
					while (orgDs.hasNext()) {
						Row next = orgDs.next();
						ComboItem comboItem = new ComboItem();
						comboItem.setValue(String.valueOf(next.get("id")));
						comboItem.setCaption(new LocaleString(next.getString("name")));
						comboItems.add(comboItem);
						// The check runs after each add, so the list stops at 20 entries: adding
						// the 20th item makes the size 20, and 20 > 19 breaks the loop.
						if (comboItems.size() > 19) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Presets the create-time filter column, if present, with the default code 63. Other columns
	 * are untouched.
	 */
	private void filterInitCreateTime(FilterContainerInitArgs filterContainerArgs) {
		filterContainerArgs.getCommonFilterColumns().stream()
				.filter(filterColumn -> "createtime".equals(filterColumn.getFieldName()))
				.findFirst()
				.ifPresent(filterColumn -> filterColumn.setDefaultValue("63"));
	}

	/**
	 * 过滤器初始化时【期间】默认值的自定义
	 */
	private void filterInitPeriod(FilterContainerInitArgs e) {
		// 默认期间：提供默认值，为上个月
		ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
		// A filter field counts as a period field when its name starts with this number followed
		// by a dot.
		String periodNumber = modelBusinessDynamic.getPeriodNumber();
		boolean containPeriodFilter = false;

		// 分析模型是否有期间维度字段用于过滤
		List<FilterColumn> filterColumnList = e.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumnList) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			if (commonFilterColumn.getFieldName().startsWith(periodNumber + ".")) {
				containPeriodFilter = true;
			}
		}

		// The first base-data column that references bd_period is rebuilt only when such a field
		// exists. Its options then come from the model's period type.
		if (containPeriodFilter) {
			Optional<FilterColumn> first = e.getCommonFilterColumns().stream()
					.filter(filterColumn -> filterColumn instanceof CommonBaseDataFilterColumn
							&& "bd_period".equals(filterColumn.getFilterField().getRefEntityId()))
					.findFirst();
			if (first.isPresent()) {
				FilterColumn periodFilterColumn = first.get();
				// 期间类型过滤出期间
				QFilter periodTypeFilter = new QFilter("periodtype", "=", modelBusinessDynamic.getPeriodtypeID());
				// Loads at most 20 periods of that type, in ascending number order, as the
				// dropdown options.
				DynamicObjectCollection periodDys = QueryServiceHelper.query("bd_period", "id,name", new QFilter[]{periodTypeFilter}, "number asc", 20);
				List<ComboItem> periodComboItems = new ArrayList<>(1);

				if (!CollectionUtils.isEmpty(periodDys)) {
					// 下拉选项
					periodComboItems = periodDys.stream().map(model -> {
						ComboItem item = new ComboItem();
						item.setCaption(new LocaleString(model.getString("name")));
						item.setValue(String.valueOf(model.getLong("id")));
						item.setItemVisible(true);
						return item;
					}).collect(Collectors.toList());
				}
				// Called even when the query returns nothing, so in that case the column's options
				// are replaced by an empty list.
				setComboItems(periodFilterColumn, periodComboItems);

				// 上个月日期所在的期间
				Date lastMonth = DateUtil.getDataFormat(DateUtil.getLastMonth(new Date(), 1), true);
				// A period matches when it begins on or before that date and ends on or after it,
				// within the model's period type.
				QFilter dateFilter = new QFilter("begindate", "<=", lastMonth)
						.and(new QFilter("enddate", ">=", lastMonth));

				// 默认值处理
				List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{dateFilter, periodTypeFilter}, null, 1);
				// Only one primary key is requested, so if several periods match, the first one
				// returned becomes the default.
				if (!CollectionUtils.isEmpty(objectList)) {
					// 上个月
					periodFilterColumn.setDefaultValue(objectList.get(0).toString());
				} else {
					// 不好找到上个月的就给第一个
					if (!CollectionUtils.isEmpty(periodComboItems)) {
						// Falls back to the first option, which is the lowest-numbered of the
						// loaded periods.
						periodFilterColumn.setDefaultValue(periodComboItems.get(0).getValue());
					}
				}
			}
		}
	}

	/**
	 * Each of the two filter column kinds has its own setComboItems, so the list is applied
	 * through whichever type matches. Any other column type is left unchanged.
	 */
	private void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItemList) {
		if (filterColumn instanceof SchemeFilterColumn) {
			((SchemeFilterColumn) filterColumn).setComboItems(comboItemList);
		} else if (filterColumn instanceof CommonFilterColumn) {
			((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		String orgField = this.getPageCache().get("orgField");
		// Organization pickers get the permission filter, except for super users. Every other
		// field takes the dimension path. If orgField was never cached, all fields take the
		// dimension path.
		if (orgField != null && (fieldName.equals(orgField + ".id") || fieldName.equals(orgField + ".name"))) {
			long currUserId = RequestContext.get().getCurrUserId();
			if (PermissionServiceHelper.isSuperUser(currUserId)) {
				return;
			}
			filterBeforeF7Select(args, currUserId);
		} else {
			addF7SelectFilter(args, fieldName);
		}
	}

	/**
	 * Adds the model's own F7 filter for a dimension field. The field name must split into exactly
	 * two parts on the dot, as in dim.name, and its first part is matched against the dimension
	 * number in each of the analysis model's dimension entries. One or three parts, or no matching
	 * dimension, add nothing.
	 */
	private void addF7SelectFilter(BeforeFilterF7SelectEvent args, String fieldName) {
		// 是否为模型中的维度
		String[] fieldNameSplit = fieldName.split("\\.");
		if (fieldNameSplit.length == 2) {
			Long anaModelId = getModelId();
			// Loads the whole analysis model each time an F7 opens, to read its dimension entries.
			DynamicObject anaModel = BusinessDataServiceHelper.loadSingle(anaModelId, "pa_analysismodel");
			DynamicObject dimension = anaModel.getDynamicObjectCollection("dimension_entry").stream()
					.filter(dimEntry -> fieldNameSplit[0].equals(dimEntry.getDynamicObject("dimension").getString("number")))
					.map(dimEntry -> dimEntry.getDynamicObject("dimension"))
					.findFirst()
					.orElse(null);
			if (dimension != null) {
				QFilter qfilter = FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension);
				args.getCustomQFilters().add(qfilter);
			}
		}
	}

	/**
	 * Restricts the organization picker by id to the organizations the user is permitted for. With
	 * no permitted organizations it uses id = -1 instead of an IN over an empty list.
	 */
	public void filterBeforeF7Select(BeforeFilterF7SelectEvent args, Long currUserId) {
		List<Long> permissionOrg = BusinessPermissionHelper.getUnionAppPermissionList(currUserId, "pa_anasystemsetting", "3KAS06ROI392");
		QFilter filter;
		// 无组织权限，数据看不到
		if (permissionOrg == null || permissionOrg.isEmpty()) {
			filter = new QFilter("id", "=", -1L);
		} else {
			filter = new QFilter("id", "in", permissionOrg);
		}
		args.getQfilters().add(filter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		try {
			// The model id is read before branching, so a failure there is reported through the
			// exception tip for both items.
			Long analysisModel = getModelId();
			if ("viewdata".equals(itemKey)) {
				// 查看数据
				ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(analysisModel);
				FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(
						(Long) dynamic.getSystemPkvalue(), analysisModel);
				// Opens the data review form with the model's system primary key and the model id.
				FAFDataQueryReviewFormPlugin.showForm(this, formDTO);
			} else if ("delete".equals(itemKey)) {
				// 删除数据行
				ListSelectedRowCollection selectedRowsCol = this.getSelectedRows();
				if (selectedRowsCol == null || selectedRowsCol.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
							"FAFDynamicBuildMetaListPlugin_4",
							"macc-faf-formplugin", new Object[0]));
				} else {
					// Passes the model id, plus one variable per selected row keyed by the primary
					// key string with the row key as its value. For example, a row with key 101 at
					// row key 3 adds the pair 101 = 3. Invoking delete then passes through
					// beforeDoOperation.
					OperateOption operateOption = OperateOption.create();
					String analysisModelStr = String.valueOf(analysisModel);
					operateOption.setVariableValue("analysismodel", analysisModelStr);
					for (ListSelectedRow selectedRow : selectedRowsCol) {
						operateOption.setVariableValue(
								String.valueOf(selectedRow.getPrimaryKeyValue()), String.valueOf(selectedRow.getRowKey()));
					}
					this.getView().invokeOperation("delete", operateOption);
				}
			}
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
		// The six import, export and delete keys are checked against operation permission first.
		// Delete then gets a row-level organization check for non-super users.
		String keyName = ((FormOperate) e.getSource()).getOperateKey();
		// 无权限的操作不执行
		if (("delete".equals(keyName)
				|| "importdata".equals(keyName) || "importdetails".equals(keyName)
				|| "exportlist".equals(keyName) || "exportlist_expt".equals(keyName) || "exportdetails".equals(keyName))
				&& !hasOperatePermission(keyName)) {
			// hasOperatePermission has already shown the tip, so the cancel here is silent.
			e.setCancel(true);
			return;
		}
		if ("delete".equals(keyName)) {
			ListSelectedRowCollection selectedRows = e.getListSelectedData();
			if (!selectedRows.isEmpty()) {
				IFormView view = this.getView();
				Object analysisModelId = getModelId();
				// 需删除的数据行id集合
				ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModelId);
				// Rows are looked up in the model's detail entity, using the selected primary keys
				// parsed as longs.
				String detailEntityNum = modelBusinessDynamic.getTableNumber_d();
				Set<Long> needDeleteIdSet = new HashSet<>(selectedRows.size());
				selectedRows.forEach(p -> {
					needDeleteIdSet.add(Long.parseLong(String.valueOf(p.getPrimaryKeyValue())));
				});

				long currUserId = RequestContext.get().getCurrUserId();
				if (!PermissionServiceHelper.isSuperUser(currUserId)) {
					// orgField is cached only when filterInitOrg ran and saw a dotted field name.
					// Without it, the delete proceeds after the operation-permission check alone.
					String orgField = this.getPageCache().get("orgField");
					// 有组织维度，在判断组织 id 是否有权限
					if (orgField != null) {
						// Uses the same delete permission item that hasOperatePermission just
						// checked, but here its organization list decides each row.
						List<Long> permissionOrgIds = BusinessPermissionHelper.getUnionAppPermissionList(currUserId, "pa_anasystemsetting",
								"3KAS2BWOHZ7/");
						// 有权限组织为空，则全部删除无权限，即所有删除不执行
						if (permissionOrgIds == null || permissionOrgIds.isEmpty()) {
							e.setCancel(true);
							view.showTipNotification(ResManager.loadKDString("您没有“数据补录”的“删除”权限，请联系管理员。",
									"FAFDynamicBuildMetaListPlugin_3", "macc-faf-formplugin", new Object[0]));
							return;
						}
						// 有权限的组织集合
						QFilter idFilter = new QFilter("id", "in", needDeleteIdSet);
						// Loads only the id and organization field of the selected detail rows, so
						// each row's organization can be compared with the permitted set.
						DynamicObject[] dynObjArr = BusinessDataServiceHelper.load(detailEntityNum,
								"id," + orgField, idFilter.toArray());
						if (dynObjArr != null && dynObjArr.length > 0) {
							Set<Long> permissionOrgIdSet = new HashSet<>(permissionOrgIds);
							Set<String> noPermissionOrgSet = new HashSet<>(dynObjArr.length);
							// 不执行的集合
							for (DynamicObject obj : dynObjArr) {
								DynamicObject orgObj = obj.getDynamicObject(orgField);
								// A row whose organization id is not permitted is dropped from the
								// delete set, and its organization name is collected. The set
								// removes duplicate names.
								if (!permissionOrgIdSet.contains(orgObj.getLong("id"))) {
									long noPermissionId = obj.getLong("id");
									needDeleteIdSet.remove(noPermissionId);
									noPermissionOrgSet.add(orgObj.getString("name"));
								}
							}
							// 一个组织提示当前删除的组织没有数据补录的删除权限；一个组织以上提示当前删除的组织包含了n个、n个没有删除权限
							if (noPermissionOrgSet.size() == 1) {
								e.setCancel(true);
								view.showTipNotification(
										String.format(ResManager.loadKDString("没有数据补录组织“%s”的“删除”权限，请联系管理员添加权限。",
												"FAFDynamicBuildMetaListPlugin_5", "macc-faf-formplugin", new Object[0]),
												noPermissionOrgSet.stream().findFirst().orElse(" ")));
								return;
							} else if (noPermissionOrgSet.size() > 1) {
								e.setCancel(true);
								view.showMessage(ResManager.loadKDString("您没有“数据补录”的“组织”的“删除”权限，请联系管理员。",
										"FAFDynamicBuildMetaListPlugin_6", "macc-faf-formplugin", new Object[0]),
										String.join("、", noPermissionOrgSet.toArray(new String[0])), MessageTypes.Default);
								return;
							}
							// 都没有组织权限，无法删除
							if (needDeleteIdSet.isEmpty()) {
								e.setCancel(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 校验当前用户的操作权限，无权限时提示
	 */
	private boolean hasOperatePermission(String operateKey) {
		// Returns true for super users and for keys with no mapping. Otherwise the key's
		// permission item must yield a non-empty organization list in the analysis system setting
		// app. Import maps to one item, the three export keys to the item used for the
		// organization filter, and delete to the delete item.
		long userId = RequestContext.get().getCurrUserId();
		if (PermissionServiceHelper.isSuperUser(userId)) {
			return true;
		}
		String permissionPk = null;
		String msgIfNoPermission = null;

		if ("importdata".equals(operateKey) || "importdetails".equals(operateKey)) {
			permissionPk = "3KARYJAP3HYW";
			msgIfNoPermission = ResManager.loadKDString("您没有“数据补录”的“导入”权限，请联系管理员。",
					"FAFDynamicBuildMetaListPlugin_1",
					"macc-faf-formplugin", new Object[0]);
		} else if ("exportlist".equals(operateKey) || "exportdetails".equals(operateKey)
				|| "exportlist_expt".equals(operateKey)) {
			permissionPk = "3KAS06ROI392";
			msgIfNoPermission = ResManager.loadKDString("您没有“数据补录”的“查询”权限，请联系管理员。",
					"FAFDynamicBuildMetaListPlugin_2",
					"macc-faf-formplugin", new Object[0]);
		} else if ("delete".equals(operateKey)) {
			permissionPk = "3KAS2BWOHZ7/";
			msgIfNoPermission = ResManager.loadKDString("您没有“数据补录”的“删除”权限，请联系管理员。",
					"FAFDynamicBuildMetaListPlugin_3", "macc-faf-formplugin", new Object[0]);
		}

		if (permissionPk != null) {
			List<Long> unionAppPermissionList = BusinessPermissionHelper.getUnionAppPermissionList(userId, "pa_anasystemsetting",
					permissionPk);
			if (unionAppPermissionList == null || unionAppPermissionList.isEmpty()) {
				// The tip is shown here, so callers only need to cancel.
				getView().showTipNotification(msgIfNoPermission);
				return false;
			}
		}
		return true;
	}

}
