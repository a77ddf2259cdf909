/*
 * Drives an editing form for an index record bound to an analysis system, in either single mode
 * (one fasindex field) or multi-dimensional mode (rows in indexentry), along with a derived-index
 * entry, its sub-entry and a dimension entry. Lookup events are narrowed in beforeF7Select, and
 * field edits in propertyChanged call helpers that regenerate derived rows or recompute the
 * dimension rows from the chosen indexes' shared dimensions. A change of analysis system goes
 * through a confirm dialog that carries the old value as JSON, and confirmCallBack either clears
 * dependent data or restores that value. Clicking the default-member field opens a filtered
 * basedata list, whose close callback writes back the chosen name and key. Most handlers pass any
 * exception to PluginExceptionHelper.throwKDBizException.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.dto.ChangeDataDTO;
import kd.macc.faf.enums.AgentIndexEnum;
import kd.macc.faf.enums.DeriveIndexFetchTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.model.anamodel.Dimension;
import kd.macc.faf.util.BaseDataUtil;

/**
 * Acts as both the form plugin and the BeforeF7SelectListener attached to the six basedata fields
 * in registerListener, so beforeF7Select receives every one of their lookups and branches on the
 * property name.
 */
public class AgentIndexFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener
{

	//region 控件
	// 指标代码
	private static final String FIELD_NUMBER = "number";

	// 指标名称
	private static final String FIELD_NAME = "name";

	// 主键
	private static final String FIELD_ID = "id";

	// 分析体系
	private static final String FIELD_ANASYSTEM = "anasystem";

	// 是否多维
	private static final String FIELD_MULASPECT = "mulaspect";

	// 原始计量单位
	private static final String FIELD_CHARTUNIT = "chartunit";

	// 指标
	private static final String FIELD_FASINDEX = "fasindex";

	// 多维-指标分录-指标
	private static final String FIELD_INDEX_FASINDEX = "index_fasindex";

	// 多维-衍生指标分录-子分录-指标
	private static final String FIELD_SUBDERIVE_FASINDEX = "subderive_fasindex";

	// 多维-指标分录-分析场景
	private static final String FIELD_INDEX_ANALYSISSCENE = "index_analysisscene";

	// 维度设置-维度
	private static final String ENTRY_DIM = "dimentry";
	private static final String FIELD_DIMENSION = "dimension";
	/**
	 * updateDimEntry writes the literal "0" into this field on row 0 (organisation) and "1" on row
	 * 1 (period); propertyChanged and click compare it with the DimensionNecessityEnum ORG and
	 * PERIOD codes.
	 */
	private static final String FIELD_DIMNESSTYPE = "dimnesstype";

	// 指标分录
	private static final String ENTRY_INDEX = "indexentry";

	// 衍生指标
	private static final String ENTRY_DERIVEINDEX = "entryentity"; // 衍生指标
	/**
	 * Sub-entry rows under each derived row hold subderive_fasindex; beforeDoOperation refuses to
	 * add them unless the parent row's fetch type is the FASINDEX code.
	 */
	private static final String ENTRY_SUBDERIVEINDEX = "deriveindexsubentry"; // 衍生指标来源 - 衍生指标分录
	private static final String FIELD_DERIVE_INDEXNUM = "deriveindex"; // 指标代码
	private static final String FIELD_DERIVE_INDEXNAME = "deriveindexname"; // 指标名称
	private static final String FIELD_DERIVE_FASINDEX = "derive_fasindex"; // 衍生指标来源
	private static final String FIELD_DERIVE_FETCHTYPE = "derive_fetchtype"; // 取数方式
	/**
	 * Preset rows cannot be deleted through delderive, keep their name when the source index
	 * changes, get the "0" marker in generated codes, and are the only rows whose unit is
	 * recalculated.
	 */
	private static final String FIELD_DERIVE_PRESET = "derive_preset"; // 是否预置
	private static final String FIELD_DERIVE_INDEXTYPE = "derive_indextype"; // 衍生指标类型
	private static final String FIELD_DERIVE_CHARTUNIT = "derive_chartunit"; // 计量单位

	// 维度分录-默认成员
	private static final String FIELD_DIM_TOTAL_DESC = "dimtotaldesc"; // 默认成员
	/**
	 * Holds the primary key of the member picked in the filter list, while dimtotaldesc holds its
	 * display name; setDimTotalValue always writes the two together.
	 */
	private static final String FIELD_DIM_TOTAL_VALUE = "dimtotalvalue"; // 默认成员值

	// endregion

	// 切换分析体系确认回调
	private static final String CALLBACK_CHANGE_ANASYSTEM = "change_anasystem";

	// 汇总成员过滤
	private static final String ACTION_SETFILTER = "setfilter";

	/**
	 * Hooking the plugin into these basedata fields is what lets beforeF7Select add
	 * analysis-system and dimension filters; the click listener on dimtotaldesc makes click open
	 * the member filter list.
	 */
	@Override
	public void registerListener(EventObject e)
	{
		BasedataEdit anaSystem = (BasedataEdit) this.getControl(FIELD_ANASYSTEM);
		anaSystem.addBeforeF7SelectListener(this);

		BasedataEdit fasIndex = (BasedataEdit) this.getControl(FIELD_FASINDEX);
		fasIndex.addBeforeF7SelectListener(this);
		BasedataEdit indexFasIndex = (BasedataEdit) this.getControl(FIELD_INDEX_FASINDEX);
		indexFasIndex.addBeforeF7SelectListener(this);
		BasedataEdit deriveFasIndex = (BasedataEdit) this.getControl(FIELD_DERIVE_FASINDEX);
		deriveFasIndex.addBeforeF7SelectListener(this);
		BasedataEdit subDeriveFasIndex = (BasedataEdit) this.getControl(FIELD_SUBDERIVE_FASINDEX);
		subDeriveFasIndex.addBeforeF7SelectListener(this);
		BasedataEdit dimension = (BasedataEdit) this.getControl(FIELD_DIMENSION);
		dimension.addBeforeF7SelectListener(this);

		// 成员过滤
		this.addClickListeners(FIELD_DIM_TOTAL_DESC);
	}

	/**
	 * Applies the required flags once data is bound, so they match the mulaspect value of the
	 * loaded record before any edit happens.
	 */
	@Override
	public void afterBindData(EventObject e)
	{
		try
		{
			this.setIndexMustInput();
		}
		catch (Exception ex)
		{
			PluginExceptionHelper.throwKDBizException(ex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		String key = e.getProperty().getName();
		// Only the first entry of the change set is read, so when one event carries several rows,
		// only the first row's old and new values are used.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		IDataModel model = this.getModel();
		try
		{
			// 当指标代码、指标名称或原始计量单位改变时，同步更新衍生指标分录的指标代码、指标名称或计量单位属性
			if (FIELD_NUMBER.equals(key) || FIELD_NAME.equals(key) || FIELD_CHARTUNIT.equals(key))
			{
				// Editing the number, name or original unit regenerates codes, names or units on
				// the derived rows and appends any missing preset rows.
				this.updateDeriveIndexEntry(key);
			}
			// 当分析体系发生变化时，确认后清空已选择的指标和维度
			else if (FIELD_ANASYSTEM.equals(key))
			{
				// A null old value means this is the first analysis-system selection, so there is
				// nothing dependent to clear and no confirmation is asked.
				if (oldValue != null)
				{
					// The dialog callback only receives a string, so the property name and change
					// set are wrapped in a DTO and serialized to JSON; confirmCallBack reads it
					// back to restore the old value if the user answers No.
					ChangeDataDTO changeDataDTO = new ChangeDataDTO(key, e.getChangeSet());
					ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_CHANGE_ANASYSTEM, this);
					this.getView().showConfirm(
							ResManager.loadKDString("切换分析体系会清空已选指标和维度，请确认是否继续操作？", "AgentIndexFormPlugin_4", "macc-faf-formplugin", new Object[0]),
							null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null,
							SerializationUtils.toJsonString(changeDataDTO));
				}
			}
			// 如果选择了指标，则更新维度分录、指标代码和指标名称
			else if (FIELD_FASINDEX.equals(key) || FIELD_INDEX_FASINDEX.equals(key) || FIELD_DERIVE_FASINDEX.equals(key)
					|| FIELD_SUBDERIVE_FASINDEX.equals(key))
			{
				// 指标变化时更新维度分录
				this.updateDimEntry();

				// 如果是非多维的指标，则同步指标代码和指标名称
				if (FIELD_FASINDEX.equals(key) && newValue != null)
				{
					// 如果还没有编号，则更新编号
					String number = (String) model.getValue("number");
					// The code is copied from the chosen index only when the record has none yet,
					// so a code the user already typed is kept.
					if (StringUtils.isEmpty(number))
					{
						model.setValue(FIELD_NUMBER, ((DynamicObject) newValue).getString(FIELD_NUMBER));
					}
					// 如果还没有名字，则更新名称
					OrmLocaleValue name = (OrmLocaleValue) model.getValue("name");
					// An existing name in the current locale is left untouched; returning here is
					// safe because the name update is the last step of this branch.
					if (name != null && !StringUtils.isEmpty(name.getLocaleValue()))
					{
						return;
					}
					model.setValue(FIELD_NAME, ((DynamicObject) newValue).getString(FIELD_NAME));
				}
				else if (FIELD_DERIVE_FASINDEX.equals(key) && newValue != null)
				{
					// 系统预置的衍生指标名称不随指标的变化而变化
					int currentRow = model.getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
					// Preset derived rows keep their generated name; non-preset rows take the
					// chosen source index's plain name.
					Boolean preset = (Boolean) model.getValue(FIELD_DERIVE_PRESET, currentRow);
					if (preset != null && preset)
					{
						return;
					}
					model.setValue(FIELD_DERIVE_INDEXNAME, ((DynamicObject) newValue).getString(FIELD_NAME), currentRow);
				}
			}
			// 如果改变了是否多维
			else if (FIELD_MULASPECT.equals(key))
			{
				// 是否多维指标会影响指标是否必录属性
				this.setIndexMustInput();
			}
			else if (FIELD_DERIVE_FETCHTYPE.equals(key))
			{
				// Everything except the preset flag is read from the derived entry's current row,
				// which is the row whose fetch type just changed.
				int selectRow = model.getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
				String fetchType = (String) model.getValue(FIELD_DERIVE_FETCHTYPE, selectRow);
				String indexType = (String) model.getValue(FIELD_DERIVE_INDEXTYPE, selectRow);
				String chartUnit = (String) model.getValue(FIELD_CHARTUNIT);
				boolean preset = (Boolean) model.getValue(FIELD_DERIVE_PRESET);
				// 当取数方式改成系统计算时，默认清空衍生指标来源
				if (DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType))
				{
					// A system-calculated row has no source index, so the single-mode source is
					// cleared; the sub-entry rows used in multi mode are cleared next.
					model.setValue(FIELD_DERIVE_FASINDEX, null, selectRow);
					DynamicObjectCollection subDeriveIndexCol = (DynamicObjectCollection) model
							.getValue(ENTRY_SUBDERIVEINDEX, selectRow);
					// 如果是从指标取值改成系统计算时，也需要清空衍生指标分录子分录的数据
					if (subDeriveIndexCol != null && !subDeriveIndexCol.isEmpty())
					{
						subDeriveIndexCol.clear();
						// The sub-entry was cleared directly on the collection rather than through
						// setValue, so the view is refreshed explicitly.
						this.getView().updateView(ENTRY_SUBDERIVEINDEX);
					}

					// 如果是预置的衍生指标，并且不是多维指标，则默认还原计量单位
					Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
					// Only preset rows in single mode get their unit reset. For example, a
					// percent-type row gets the fixed code from calculateDefaultChartUnit, and an
					// actual-value row gets the main unit.
					if (preset && (mulAspect == null || !mulAspect))
					{
						model.setValue(FIELD_DERIVE_CHARTUNIT, this.calculateDefaultChartUnit(indexType, chartUnit));
					}
				}
			}
			else if (FIELD_DIMNESSTYPE.equals(key))
			{
				// Organisation and period dimensions do not support a default member, so switching
				// a row to either type wipes any member already set.
				if (DimensionNecessityEnum.ORG.getCode().equals(newValue)
						|| DimensionNecessityEnum.PERIOD.getCode().equals(newValue))
				{
					// 当维度类型为组织或者期间时，需要清空默认成员以及默认成员值
					this.setDimTotalValue(null, null);
				}
			}
			// 如果描述没有值，则清空默认成员值
			else if (FIELD_DIM_TOTAL_DESC.equals(key))
			{
				// An emptied description also clears the stored key, so the key never remains
				// without its description.
				if (StringUtils.isEmpty((String) newValue))
				{
					this.setDimTotalValue(null, null);
				}
			}
		}
		catch (Exception ex)
		{
			PluginExceptionHelper.throwKDBizException(ex);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e)
	{
		String key = e.getProperty().getName();
		ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
		// The filter list belongs to the lookup's show parameter; anything added to it here
		// narrows the rows the lookup lists.
		List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();

		try
		{
			// 指标基础资料下满足条件的指标需要根据分析体系过滤
			if (FIELD_FASINDEX.equals(key) || FIELD_INDEX_FASINDEX.equals(key) || FIELD_DERIVE_FASINDEX.equals(key)
					|| FIELD_SUBDERIVE_FASINDEX.equals(key))
			{
				DynamicObject anaSystemDy = (DynamicObject) this.getModel().getValue(FIELD_ANASYSTEM);
				if (anaSystemDy == null)
				{
					// Cancelling stops the lookup from opening, because indexes cannot be filtered
					// without an analysis system.
					e.setCancel(true);
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择分析体系。", "AgentIndexFormPlugin_0", "macc-faf-formplugin", new Object[0]));
					return;
				}

				// 当选择的是衍生指标来源时，需要判断取数方式，只有指标取值才能选择
				if (FIELD_DERIVE_FASINDEX.equals(key))
				{
					// The source lookup is tied to the derived row currently selected, and it
					// opens only when that row fetches from an index.
					int selectRow = getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
					String fetchType = (String) getModel().getValue(FIELD_DERIVE_FETCHTYPE, selectRow);
					// 只有取值方式是指标取值时才可以选取数来源
					if (!DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType))
					{
						getView().showTipNotification(ResManager.loadKDString("取数方式为“指标取值”时，才能选取“衍生指标来源”。",
								"AgentIndexFormPlugin_5", "macc-faf-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
				}

				Long anaSystemId = anaSystemDy.getLong("id");
				// Limits the index lookup to records whose system field equals the chosen analysis
				// system id.
				qFilters.add(new QFilter("system", "=", anaSystemId));
				return;
			}
			// 当选择了维度，则只能选择指标对应的维度，并且剔除已选维度
			else if (FIELD_DIMENSION.equals(key))
			{
				// The candidate dimensions come from every index in use in the current mode; an
				// empty list means no index has been chosen yet.
				List<Long> fafIndexList = this.parseFAFIndexIdList();
				if (fafIndexList.isEmpty())
				{
					e.setCancel(true);
					this.getView()
							.showTipNotification(ResManager.loadKDString("请先选择指标。", "AgentIndexFormPlugin_1", "macc-faf-formplugin", new Object[0]));
					return;
				}
				// 记录已选择的维度id
				List<Long> selectedDimIdList = this.getModel().getEntryEntity(ENTRY_DIM).stream()
						.map(dy -> dy.getDynamicObject(FIELD_DIMENSION)).filter(Objects::nonNull)
						.map(dy -> dy.getLong(FIELD_ID)).collect(Collectors.toList());
				// Only database-type dimensions of the loaded set become candidates, and the next
				// two filters keep those ids while dropping ids already used on any dimension row.
				// For example, candidates {A, B, C} with B already on a row leave A and C in the
				// list.
				List<Long> dimIdList = FAFIndexBusinessHelper.loadAllDimensions(fafIndexList.toArray()).stream()
						.filter(dy -> {
							FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
							return dimensionType.isDataBaseType();
						}).map(dy -> dy.getLong(FIELD_ID)).collect(Collectors.toList());
				qFilters.add(new QFilter(FIELD_ID, "in", dimIdList));
				qFilters.add(new QFilter(FIELD_ID, "not in", selectedDimIdList));
			}
		}
		catch (Exception ex)
		{
			PluginExceptionHelper.throwKDBizException(ex);
		}
	}

	@Override
	public void click(EventObject evt)
	{
		String key = ((Control) evt.getSource()).getKey();
		IDataModel model = this.getModel();

		try
		{
			// 如果维度为期间或组织时，不支持设置默认成员，需要弹窗提示
			if (FIELD_DIM_TOTAL_DESC.equals(key))
			{
				// The default member belongs to the current dimension row, and organisation or
				// period rows are refused before any dimension check.
				int rowIndex = model.getEntryCurrentRowIndex(ENTRY_DIM);
				String dimNessType = (String) model.getValue(FIELD_DIMNESSTYPE, rowIndex);
				if (DimensionNecessityEnum.ORG.getCode().equals(dimNessType)
						|| DimensionNecessityEnum.PERIOD.getCode().equals(dimNessType))
				{
					this.getView().showTipNotification(
							ResManager.loadKDString("维度类型为“组织”或“时间/期间”时，不支持设置“默认成员值”。", "AgentIndexFormPlugin_8", "macc-faf-formplugin", new Object[0]));
					return;
				}
				String dimValue = (String) model.getValue(FIELD_DIM_TOTAL_VALUE, rowIndex);
				// dimension_id is the key of the row's basedata dimension; both null and 0 mean
				// none has been picked.
				Long dimId = (Long) model.getValue("dimension_id", rowIndex);
				if (dimId == null || dimId.equals(0L))
				{
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择“维度”。", "AgentIndexFormPlugin_6", "macc-faf-formplugin", new Object[0]));
					return;
				}
				Dimension dimension = new Dimension(dimId);
				// The current member key is passed along so the filter list can open with it.
				this.showFilterForm(dimension, dimValue);
			}
		}
		catch (Exception ex)
		{
			PluginExceptionHelper.throwKDBizException(ex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		try
		{
			// 在保存操作前，需要先清理无效的录入数据
			if ("save".equals(operateKey))
			{
				// Runs the cleanup before the save operation continues, so empty dimension rows
				// and values from the unused mode are not saved.
				this.clearInvalidFieldValue();
			}
			// 删除衍生指标前，需要判断是否为预置的衍生指标，如果是，则不能删除
			else if ("delderive".equals(operateKey))
			{
				int selectRow = getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
				Boolean preset = (Boolean) getModel().getValue(FIELD_DERIVE_PRESET, selectRow);
				// A preset derived row blocks the delderive operation for the current row; a null
				// flag is treated as not preset.
				if (preset != null && preset)
				{
					getView().showTipNotification(ResManager.loadKDString("预置的衍生指标不能删除。", "AgentIndexFormPlugin_2", "macc-faf-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
			// 如果不是从指标取值的衍生指标不允许添加子分录
			else if ("addsubderive".equals(operateKey))
			{
				int deriveIndexSelectRow = getModel().getEntryCurrentRowIndex(ENTRY_DERIVEINDEX);
				String fetchType = (String) getModel().getValue(FIELD_DERIVE_FETCHTYPE, deriveIndexSelectRow);
				// 只有取值方式是指标取值时才可以添加衍生指标子分录
				if (!DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType))
				{
					getView().showTipNotification(ResManager.loadKDString("只有取数方式为“指标取值”时，才能添加衍生指标子分录行。",
							"AgentIndexFormPlugin_3", "macc-faf-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
		}
		catch (Exception ex)
		{
			PluginExceptionHelper.throwKDBizException(ex);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs evt)
	{
		IDataModel model = this.getModel();
		try
		{
			// 当新增衍生指标分录时，需要为衍生指标指定一个自动编号
			if (!"entryentity".equals(evt.getEntryProp().getName()))
			{
				return;
			}
			String indexNumber = (String) model.getValue("number");
			// With no record code yet, new derived rows stay without a code until a code is
			// entered, at which point updateDeriveIndexEntry regenerates codes for every row.
			if (StringUtils.isEmpty(indexNumber))
			{
				return;
			}
			RowDataEntity[] rowDataEntities = evt.getRowDataEntities();
			for (RowDataEntity rowEntity : rowDataEntities)
			{
				// Rows added by the user are treated as non-preset. For example, code "IDX01"
				// gives "IDX011" followed by four random characters.
				model.setValue(FIELD_DERIVE_INDEXNUM, createDeriveIndexNumber(indexNumber, false), rowEntity.getRowIndex());
			}
		}
		catch (Exception e)
		{
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt)
	{
		String callBackId = evt.getCallBackId();
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		try
		{
			if (CALLBACK_CHANGE_ANASYSTEM.equals(callBackId))
			{
				String customVaule = evt.getCustomVaule();
				ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
				MessageBoxResult result = evt.getResult();
				// Yes clears the indexes and dimensions tied to the old analysis system, and the
				// new value stays.
				if (MessageBoxResult.Yes.equals(result))
				{
					this.switchAnaSystem();
				}
				else
				{
					// Restoring inside beginInit/endInit keeps the reverted value from being
					// handled as a fresh user edit, which would ask for confirmation again.
					model.beginInit();
					Object oldValue = dto.getOldValue();
					// After the JSON round trip a basedata old value can come back as a Map, so
					// its id entry is used as the key to set; any other value is set unchanged.
					if (oldValue instanceof Map)
					{
						model.setValue(dto.getPropName(), ((Map) oldValue).get(FIELD_ID));
					}
					else
					{
						model.setValue(dto.getPropName(), oldValue);
					}
					model.endInit();
					view.updateView(FIELD_ANASYSTEM);
				}
			}
		}
		catch (Exception e)
		{
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt)
	{
		String actionId = evt.getActionId();
		try
		{
			// Only the member filter list opened by showF7FilterForm uses this action id, and a
			// list closed without a result returns null data and is ignored.
			if (ACTION_SETFILTER.equals(actionId) && evt.getReturnData() != null)
			{
				ListSelectedRowCollection data = (ListSelectedRowCollection) evt.getReturnData();
				if (data == null || data.isEmpty())
				{
					return;
				}
				// Only the first selected row is used; its name becomes the description and its
				// primary key becomes the stored value.
				ListSelectedRow selectedRow = data.get(0);
				this.setDimTotalValue(selectedRow.getName(), selectedRow.getPrimaryKeyValue());
			}
		}
		catch (Exception e)
		{
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	/**
	 * Runs before save: it drops blank dimension rows, then clears whichever index data the
	 * current mode does not use, so single-mode and multi-mode values are not saved together.
	 */
	private void clearInvalidFieldValue()
	{
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// 在保存操作前，删除维度分录中维度和维度类型都为空的行
		// 1、先查找需要删除的行
		DynamicObjectCollection dimCol = model.getEntryEntity(ENTRY_DIM);
		// Indexes are collected first and deleted in one call, so deleting a row cannot shift the
		// positions still being checked.
		List<Integer> deleteIndexList = new ArrayList<>(dimCol.size());
		for (int i = 0; i < dimCol.size(); i++)
		{
			Object dimension = model.getValue(FIELD_DIMENSION, i);
			String dimNessType = (String) model.getValue(FIELD_DIMNESSTYPE, i);
			// A row is blank only when both the dimension and its type are empty; a row with just
			// a type is kept.
			if (dimension == null && StringUtils.isEmpty(dimNessType))
			{
				deleteIndexList.add(i);
			}
		}
		// 2、删除需要删除的行
		if (!deleteIndexList.isEmpty())
		{
			model.deleteEntryRows(ENTRY_DIM, deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
		}

		// 根据是否多维，清空不适用的指标数据
		Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
		// Multi mode drops the single index field and each derived row's single source, while
		// single mode drops the index entry rows and every derived sub-entry row.
		if (mulAspect != null && mulAspect)
		{
			// 清空非多维指标的值
			model.setValue(FIELD_FASINDEX, null);
			this.getView().updateView(FIELD_FASINDEX);
			// 如果是多维，则清空衍生指标来源的值
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol)
			{
				// Values are set directly on the entry objects rather than through setValue, so
				// the view is refreshed after the loop.
				deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);
			}
			view.updateView(ENTRY_DERIVEINDEX);
		}
		else
		{
			// 如果是非多维指标，则清空多维指标的值
			model.deleteEntryData(ENTRY_INDEX);
			this.getView().updateView(ENTRY_INDEX);
			// 清空衍生指标分录多维指标来源的值
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol)
			{
				// 清空分录子分录的内容
				DynamicObjectCollection dycs = deriveIndexDy.getDynamicObjectCollection(ENTRY_SUBDERIVEINDEX);
				// Clears the sub-entry of every derived row, whatever its fetch type.
				dycs.clear();
			}
			view.updateView(ENTRY_SUBDERIVEINDEX);
		}
	}

	// region 业务方法

	/**
	 * 更新衍生指标分录的指标代码、指标名称，以及计量单位，并补齐缺少的预置衍生指标
	 */
	private void updateDeriveIndexEntry(String key)
	{
		// All three header values are read up front; key decides which one drives the update, and
		// the unit is also needed for rows appended below.
		IDataModel model = this.getModel();
		String indexNumber = (String) model.getValue(FIELD_NUMBER);
		OrmLocaleValue indexName = (OrmLocaleValue) model.getValue(FIELD_NAME);
		String chartUnit = (String) model.getValue(FIELD_CHARTUNIT);
		// 如果改后的代码或名称为空，则不更新衍生指标分录
		if (FIELD_NUMBER.equals(key) && StringUtils.isEmpty(indexNumber))
		{
			// A cleared code or name leaves the derived rows as they are instead of writing empty
			// or prefix-less values.
			return;
		}
		if (FIELD_NAME.equals(key) && (indexName == null || StringUtils.isEmpty(indexName.getLocaleValue())))
		{
			return;
		}

		// 获取预置的衍生指标类型
		Set<String> defaultDeriveIndexTypes = AgentIndexEnum.getDefaultDeriveIndexTypes();
		// 获取当前已经存在的衍生指标类型
		DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
		// Collects the types already present; after removeAll, the default set holds only the
		// preset types still missing, which are appended as new rows.
		Set<String> currentDeriveIndexType = deriveIndexCol.stream()
				.map(deriveIndexDy -> deriveIndexDy.getString(FIELD_DERIVE_INDEXTYPE))
				.filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
		// 过滤掉已存在的衍生指标类型
		defaultDeriveIndexTypes.removeAll(currentDeriveIndexType);

		// The bulk row changes below run inside beginInit/endInit, and the entry is refreshed once
		// at the end.
		model.beginInit();
		// 更新已有衍生指标的代码或名称
		int oldDeriveIndexCount = deriveIndexCol.size();
		// Only rows that existed before the append are updated in this loop; appended rows are
		// filled in the loop further down.
		for (int i = 0; i < oldDeriveIndexCount; i++)
		{
			DynamicObject deriveIndexDy = deriveIndexCol.get(i);
			// 获取衍生指标类型
			String indexType = deriveIndexDy.getString(FIELD_DERIVE_INDEXTYPE);
			// 获取是否系统预置的衍生指标
			boolean preset = deriveIndexDy.getBoolean(FIELD_DERIVE_PRESET);
			// 获取取数方式
			String fetchType = deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE);
			if (FIELD_NUMBER.equals(key))
			{
				// 如果指标代码发生变化，则自动更新衍生指标的代码，规则：指标代码+0或1+四位随机字符，其中0代表预置的衍生指标，1代表人工设置的衍生指标
				String deriveIndexNumber = createDeriveIndexNumber(indexNumber, preset);
				// A new random suffix is drawn on every code change, so each derived code changes
				// even when the prefix is the same. For example, number "A100" gives "A1000…" for
				// preset rows and "A1001…" for others.
				deriveIndexDy.set(FIELD_DERIVE_INDEXNUM, deriveIndexNumber);
			}
			else if (FIELD_NAME.equals(key))
			{
				AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexType);
				if (agentIndexEnum != null)
				{
					// The derived name is the record name followed by the type's name; rows whose
					// type maps to no AgentIndexEnum keep their current name.
					deriveIndexDy.set(FIELD_DERIVE_INDEXNAME, indexName + agentIndexEnum.getName());
				}
			}
			// 预置且系统计算的衍生指标，随原始计量单位重新计算计量单位
			else if (FIELD_CHARTUNIT.equals(key) && preset
					&& DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType))
			{
				// 修改计量单位
				deriveIndexDy.set(FIELD_DERIVE_CHARTUNIT, this.calculateDefaultChartUnit(indexType, chartUnit));
			}
		}

		// 构建剩余的衍生指标分录
		if (!defaultDeriveIndexTypes.isEmpty())
		{
			// New rows go at the end, so appended row i sits at index oldDeriveIndexCount + i. For
			// example, 2 existing rows and 3 missing types fill rows 2, 3 and 4.
			model.batchCreateNewEntryRow(ENTRY_DERIVEINDEX, defaultDeriveIndexTypes.size());
			List<String> defaultDeriveIndexTypeList = new ArrayList<>(defaultDeriveIndexTypes);
			for (int i = 0; i < defaultDeriveIndexTypeList.size(); i++)
			{
				// 根据已有的衍生指标数量计算当前分录的索引，新增行添加在分录的末尾
				int index = i + oldDeriveIndexCount;
				String indexType = defaultDeriveIndexTypeList.get(i);
				// Appended rows are always preset and system-calculated, carrying the missing
				// type.
				model.setValue(FIELD_DERIVE_FETCHTYPE, DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode(), index);
				model.setValue(FIELD_DERIVE_PRESET, true, index);
				model.setValue(FIELD_DERIVE_INDEXTYPE, indexType, index);
				// The code is set only when this call comes from a number change, and the name
				// only on a name change, so rows appended on a unit change get neither here.
				if (FIELD_NUMBER.equals(key))
				{
					// 自动生成衍生指标的代码，规则：指标代码+0+四位随机字符，0代表预置的衍生指标
					String deriveIndexNumber = createDeriveIndexNumber(indexNumber, true);
					model.setValue(FIELD_DERIVE_INDEXNUM, deriveIndexNumber, index);
				}
				else if (FIELD_NAME.equals(key))
				{
					AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexType);
					if (agentIndexEnum == null)
					{
						// Skipping here also skips the unit assignment for a type that maps to no
						// enum.
						continue;
					}
					model.setValue(FIELD_DERIVE_INDEXNAME, indexName + agentIndexEnum.getName(), index);
				}
				// 设置计量单位，根据衍生指标类型计算
				model.setValue(FIELD_DERIVE_CHARTUNIT, this.calculateDefaultChartUnit(indexType, chartUnit), index);
			}
		}
		model.endInit();
		// Refreshes the derived entry once, since the changes above were made inside init mode.
		this.getView().updateView(ENTRY_DERIVEINDEX);
	}

	/**
	 * 创建衍生指标代码
	 */
	private static String createDeriveIndexNumber(String indexNumber, boolean preset)
	{
		// Four characters from the start of a random UUID string, which are hexadecimal, after a
		// "0" marker for preset rows or "1" for others.
		String substring = UUID.randomUUID().toString().substring(0, 4);
		return indexNumber + (preset ? "0" : "1") + substring;
	}

	/**
	 * 解析指标分析场景中使用的指标ID集合，包含单一指标、多维指标，以及指标取值的衍生指标
	 */
	private List<Long> parseFAFIndexIdList()
	{
		// Returns the ids of the indexes in use for the current mode, in entry order and without
		// removing duplicates; the dimension lookup and updateDimEntry both rely on it.
		IDataModel model = this.getModel();
		// 解析指标
		List<Long> fasIndexIds = new ArrayList<>(4);
		Boolean mulAspect = (Boolean) model.getValue(FIELD_MULASPECT);
		// 如果是多维，则从指标分录和衍生指标分录获取指标ID
		if (mulAspect != null && mulAspect)
		{
			// 1、从指标分录获取指标ID
			DynamicObjectCollection indexCol = model.getEntryEntity(ENTRY_INDEX);
			for (DynamicObject indexEntryDy : indexCol)
			{
				DynamicObject fasIndexDy = indexEntryDy.getDynamicObject(FIELD_INDEX_FASINDEX);
				// Index rows with no index chosen are skipped.
				if (fasIndexDy == null)
				{
					continue;
				}
				fasIndexIds.add(fasIndexDy.getLong(FIELD_ID));
			}
			// 2、从衍生指标分录的子分录获取指标ID
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol)
			{
				// Only derived rows fetching from an index contribute, and in multi mode their ids
				// come from the sub-entry rows, not the row's own source field.
				if (DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE)))
				{
					DynamicObjectCollection subDeriveIndexCol = deriveIndexDy
							.getDynamicObjectCollection(ENTRY_SUBDERIVEINDEX);
					for (DynamicObject subDeriveIndexDy : subDeriveIndexCol)
					{
						DynamicObject indexDy = subDeriveIndexDy.getDynamicObject(FIELD_SUBDERIVE_FASINDEX);
						if (indexDy != null)
						{
							fasIndexIds.add(indexDy.getLong(FIELD_ID));
						}
					}
				}
			}
		}
		else
		{
			// 1、如果非多维，则从指标字段获取指标ID
			DynamicObject fasIndexDy = (DynamicObject) model.getValue(FIELD_FASINDEX);
			if (fasIndexDy == null)
			{
				// With no single index chosen the list is returned empty, and derived sources are
				// then ignored even if some are set.
				return fasIndexIds;
			}
			fasIndexIds.add(fasIndexDy.getLong(FIELD_ID));
			// 2、从衍生指标分录的取值方式为指标取值的分录中获取指标ID
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol)
			{
				if (DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(deriveIndexDy.getString(FIELD_DERIVE_FETCHTYPE)))
				{
					DynamicObject indexDy = deriveIndexDy.getDynamicObject(FIELD_DERIVE_FASINDEX);
					if (indexDy != null)
					{
						fasIndexIds.add(indexDy.getLong(FIELD_ID));
					}
				}
			}
		}

		return fasIndexIds;
	}

	/**
	 * 更新维度分录中的维度
	 */
	private void updateDimEntry()
	{
		// Rebuilds the dimension rows from the indexes now in use, inside init mode, and refreshes
		// the entry once at the end.
		IDataModel model = this.getModel();
		model.beginInit();
		DynamicObjectCollection entryCol = model.getEntryEntity(ENTRY_DIM);

		// 提前收集好所选指标，用于后续计算指标的公共维度
		List<FAFIndex> fafIndexList = this.parseFAFIndexIdList().stream()
				.map(fasIndexId -> FAFIndexDynamicObject.create(fasIndexId).getRoot()).collect(Collectors.toList());
		// 如果存在指标信息，自动排除掉不在指标公共维度中的维度
		if (!fafIndexList.isEmpty())
		{
			// Both trackers start as null, take the first index's id, and drop to 0 once any index
			// disagrees. For example, org ids 11, 11, 12 end at 0; 11, 11 end at 11.
			Long orgDimId = null; // 0代表各指标组织维度不一致或不存在，否则代表唯一的维度
			Long periodDimId = null; // 0代表各指标期间维度不一致或不存在，否则代表唯一的维度
			Set<Long> fasIndexPublicDimIds = null; // 指标多个维度的交集
			for (FAFIndex fafIndex : fafIndexList)
			{
				long tmpOrgDimId = 0L;
				long tmpPeriodDimId = 0L;
				// 获取期间和组织维度
				DynamicObject dimensionOrg = fafIndex.getDimensionOrg();
				DynamicObject dimensionPeriod = fafIndex.getDimensionPeriod();
				if (dimensionOrg != null)
				{
					tmpOrgDimId = dimensionOrg.getLong(FIELD_ID);
				}
				if (dimensionPeriod != null)
				{
					FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum
							.getEnum(dimensionPeriod.getString("dimensiontype"));
					// A period dimension that is not database-typed counts as 0, so it makes the
					// indexes disagree unless every index has the same.
					if (dimensionType.isDataBaseType())
					{
						tmpPeriodDimId = dimensionPeriod.getLong(FIELD_ID);
					}
				}
				if (orgDimId == null)
				{
					orgDimId = tmpOrgDimId;
				}
				else if (orgDimId != tmpOrgDimId)
				{
					orgDimId = 0L;
				}
				if (periodDimId == null)
				{
					periodDimId = tmpPeriodDimId;
				}
				else if (periodDimId != tmpPeriodDimId)
				{
					periodDimId = 0L;
				}

				// 获取指标使用的所有维度，取交集
				Set<Long> fasIndexDimIds = fafIndex.getDimensions().stream().map(dy -> dy.getLong(FIELD_ID))
						.collect(Collectors.toSet());
				if (fasIndexPublicDimIds == null)
				{
					// The first index's dimension set becomes the running intersection, and
					// retainAll then shrinks it in place for each later index.
					fasIndexPublicDimIds = fasIndexDimIds;
				}
				else
				{
					fasIndexPublicDimIds.retainAll(fasIndexDimIds);
				}
			}

			// 维度分录至少2行
			if (entryCol.size() < 2)
			{
				// Row 0 is reserved for the organisation dimension and row 1 for the period, so at
				// least two rows must exist before they are written.
				model.batchCreateNewEntryRow(ENTRY_DIM, 2 - entryCol.size());
			}

			// Reloaded so the loop sees the rows just created.
			entryCol = model.getEntryEntity(ENTRY_DIM);
			// 清空不在公共维度中的维度值
			for (int i = 0; i < entryCol.size(); i++)
			{
				// Dimensions outside the shared set are cleared, and every row's type is cleared
				// too, so types are only set again on rows 0 and 1 below.
				Long dimensionId = (Long) model.getValue("dimension_id", i);
				if (!fasIndexPublicDimIds.contains(dimensionId))
				{
					model.setValue(FIELD_DIMENSION, null, i);
				}
				// 清空维度类型
				model.setValue(FIELD_DIMNESSTYPE, null, i);
			}
			// 设置组织维度，使用其ID作为维度值
			if (orgDimId != 0)
			{
				model.setValue(FIELD_DIMENSION, orgDimId, 0);
				model.setValue(FIELD_DIMNESSTYPE, "0", 0);
			}
			// 设置期间维度，使用其ID作为维度值
			if (periodDimId != 0)
			{
				model.setValue(FIELD_DIMENSION, periodDimId, 1);
				model.setValue(FIELD_DIMNESSTYPE, "1", 1);
			}
		}
		else
		{
			// 如果没有指标，则清空维度数据
			for (int i = 0; i < entryCol.size(); i++)
			{
				// Without any index the rows are blanked but not removed; clearInvalidFieldValue
				// drops them at save time.
				model.setValue(FIELD_DIMENSION, null, i);
				model.setValue(FIELD_DIMNESSTYPE, null, i);
			}
		}

		model.endInit();
		this.getView().updateView(ENTRY_DIM);
	}

	/**
	 * 切换分析体系
	 */
	private void switchAnaSystem()
	{
		// Clears everything tied to the analysis system: the index data of the current mode and,
		// in both modes, all dimension rows.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// 如果切换了分析体系，则指标值和维度值都清空，因为都是与分析体系有关。
		Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
		model.beginInit();
		if (mulAspect != null && mulAspect)
		{
			// 清空多维指标分录
			model.deleteEntryData(ENTRY_INDEX);
			view.updateView(ENTRY_INDEX);
			// 清空衍生指标分录值
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol)
			{
				// In multi mode each derived row loses its single source and all sub-entry rows,
				// whatever its fetch type.
				deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);
				// 清空衍生指标分录子分录值
				DynamicObjectCollection subDeriveIndexCol = deriveIndexDy
						.getDynamicObjectCollection(ENTRY_SUBDERIVEINDEX);
				subDeriveIndexCol.clear();
			}
			view.updateView(ENTRY_DERIVEINDEX);
			view.updateView(ENTRY_SUBDERIVEINDEX);
		}
		else
		{
			// 清空非多维指标的值
			model.setValue(FIELD_FASINDEX, null);
			this.getView().updateView(FIELD_FASINDEX);
			// 清空衍生指标值
			DynamicObjectCollection deriveIndexCol = model.getEntryEntity(ENTRY_DERIVEINDEX);
			for (DynamicObject deriveIndexDy : deriveIndexCol)
			{
				if (deriveIndexDy.getDynamicObject(FIELD_DERIVE_FASINDEX) != null)
				{
					deriveIndexDy.set(FIELD_DERIVE_FASINDEX, null);
				}
			}
			view.updateView(ENTRY_DERIVEINDEX);
		}
		// Dimension rows are removed outright rather than blanked, since their dimensions belong
		// to the previous analysis system.
		model.deleteEntryData(ENTRY_DIM);
		view.updateView(ENTRY_DIM);
		model.endInit();
	}

	/**
	 * 设置指标字段是否必录
	 */
	private void setIndexMustInput()
	{
		// Multi mode makes the index-entry index and analysis scene required and the single index
		// optional; otherwise the reverse. A null flag counts as single mode.
		Boolean mulAspect = (Boolean) this.getModel().getValue(FIELD_MULASPECT);
		if (mulAspect != null && mulAspect)
		{
			((FieldEdit) this.getControl(FIELD_INDEX_FASINDEX)).setMustInput(true);
			((FieldEdit) this.getControl(FIELD_INDEX_ANALYSISSCENE)).setMustInput(true);
			((FieldEdit) this.getControl(FIELD_FASINDEX)).setMustInput(false);
		}
		else
		{
			((FieldEdit) this.getControl(FIELD_INDEX_FASINDEX)).setMustInput(false);
			((FieldEdit) this.getControl(FIELD_INDEX_ANALYSISSCENE)).setMustInput(false);
			((FieldEdit) this.getControl(FIELD_FASINDEX)).setMustInput(true);
		}
	}

	/**
	 * 计算衍生指标默认计量单位：实际值类型取主指标的计量单位，百分比类型取固定单位，其他默认为空
	 */
	private String calculateDefaultChartUnit(String indexType, String mainChartUnit)
	{
		if (AgentIndexEnum.isActualValueType(indexType))
		{
			return mainChartUnit;
		}
		else if (AgentIndexEnum.isPercentValueType(indexType))
		{
			// Every percent-type row gets this same fixed unit code, whatever the main unit is.
			return "7";
		}
		// 其余类型计量单位为空
		return null;
	}

	// endregion

	/**
	 * 显示自定义的汇总成员过滤表单
	 */
	public void showFilterForm(Dimension dimension, String valueids)
	{
		// Only database-type dimensions can open the list; any other type throws a KDBizException,
		// which click's catch passes to PluginExceptionHelper.
		if (dimension.getDimensionType().isDataBaseType())
		{
			DynamicObject dimensionDy = dimension.getDimensionDy();
			// The filter derived from the dimension record limits the list to that dimension's
			// members; it may be null, and showF7FilterForm then adds no filter.
			QFilter qFilter = FAFIndexBusinessHelper.getQFilterByDimension(dimensionDy);
			showF7FilterForm(dimension.getSrcEntityNum(), qFilter, valueids);
			return;
		}
		throw new KDBizException(
				ResManager.loadKDString("不支持该维度类型。", "AgentIndexFormPlugin_7", "macc-faf-formplugin", new Object[0]));
	}

	/**
	 * 显示汇总成员过滤基础资料表单
	 */
	private void showF7FilterForm(String baseEntityId, QFilter qFilter, String pkIdsText)
	{
		// pkIdsText carries the member key currently stored on the row.
		ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityId, false, pkIdsText);
		if (qFilter != null)
		{
			lsp.getListFilterParameter().getQFilters().add(qFilter);
		}
		// The close callback sends the selection back to closedCallBack under ACTION_SETFILTER.
		lsp.setCloseCallBack(new CloseCallBack(this, ACTION_SETFILTER));
		this.getView().showForm(lsp);
	}

	/**
	 * Writes to the dimension entry's current row; callers pass nulls to clear both fields
	 * together.
	 */
	private void setDimTotalValue(String valueDesc, Object valueId)
	{
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex(ENTRY_DIM);
		model.setValue(FIELD_DIM_TOTAL_DESC, valueDesc, rowIndex);
		model.setValue(FIELD_DIM_TOTAL_VALUE, valueId, rowIndex);
	}

}
