/*
 * A modal dialog that lists the fields of a bill, lets the user pick one, and optionally edits
 * period matching settings. openBy serializes a TagTextFiledData into the form's custom parameters
 * and registers a close callback on the parent. Inside the dialog, the TagTextFiledData from
 * getTagTextFiledData carries a JSON MatchParam under the key MatchParam. afterCreateNewData fills
 * the grid from that param, afterBindData preselects the current value, and btnOk writes the
 * chosen field and the period settings back before returning the data to the parent.
 */
package kd.macc.faf.bservice.conf;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.EntityFieldTreeBuilderImpl;
import kd.macc.faf.bservice.MatchParam;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.dialog.SetValueAbstractDialogPlugin;
import kd.macc.faf.dto.TagTextFiledData;

/**
 * 单据字段选择对话框，提供单据字段树的API
 */
public class EntityFieldSelcectPlugin extends SetValueAbstractDialogPlugin implements BeforeF7SelectListener {

  /**
   * Form id that openBy uses to open this dialog.
   */
  public static final String FORMID = "faf_entityfieldselect";

  /**
   * Key of the entry grid, which holds one row per selectable field with fieldkey and fieldname
   * columns.
   */
  private static final String ENTRY_ENTITY = "entryentity";

  /**
   * 提供open API
   *
   * @param form dialog的上级页面
   * @param data 字段选择数据
   */
  public static void openBy(AbstractFormPlugin form, TagTextFiledData data) {
    // Any exception raised while opening is shown as a tip on the parent view instead of being
    // propagated.
    try {
      // 1 参数
      final FormShowParameter fsp = new FormShowParameter();
      fsp.getOpenStyle().setShowType(ShowType.Modal);
      fsp.setFormId(FORMID);
      // The parent's data travels to the dialog as JSON under the custom parameter key
      // TagTextFiledData_json.
      fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
      // 2 回调
      final CloseCallBack callBack =
          new CloseCallBack(form, "actionid_set_value_by_dialog");
      // The action id actionid_set_value_by_dialog lets the parent's close handler recognize the
      // data this dialog returns.
      fsp.setCloseCallBack(callBack);
      // 3 打开页面
      form.getView().showForm(fsp);
    } catch (Exception ex) {
      ViewHelper.showTip(form.getView(), ex);
    }
  }

  @Override
  public void initialize() {
    super.initialize();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 绑定控件:查询条件的“期间”-“开始期间”和“期间”-"结束期间"控件的时候按维度过滤期间
    ((BasedataEdit) this.getControl("startperiod")).addBeforeF7SelectListener(this);
    ((BasedataEdit) this.getControl("endperiod")).addBeforeF7SelectListener(this);
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    // 处理期间过滤>维度
    String name = evt.getProperty().getName();
    if (Objects.equals(name, "startperiod") || Objects.equals(name, "endperiod")) {
      // The dimension is rebuilt from the dimension_id value currently on the model, so the period
      // list follows whatever dimension is set at the moment of selection.
      Dimension dimension = Dimension.create(this.getModel().getValue("dimension_id"));
      QFilter qFilter = dimension.getOriginQFilter(true);
      evt.addCustomQFilter(qFilter);
    }
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    try {
      // 1 startParam
      final TagTextFiledData data = this.getTagTextFiledData();
      String paramStr = (String) data.getParams().get("MatchParam");
      MatchParam param = (MatchParam) SerializationUtils.fromJsonString(paramStr, MatchParam.class);
      // 2 result
      EntityFieldTreeBuilderImpl treeBuilder = new EntityFieldTreeBuilderImpl(param.getBillnumber());
      treeBuilder.setParam(param);
      // Each map key becomes a row's fieldkey and each value its fieldname, filled in the map's
      // iteration order.
      Map<String, String> buildMap = treeBuilder.getMap();
      Set<Map.Entry<String, String>> entries = buildMap.entrySet();
      // 3 填充分录
      if (!entries.isEmpty()) {
        // The bulk writes are bracketed by beginInit and endInit, and the grid is then refreshed
        // explicitly with updateView.
        this.getModel().beginInit();
        // All rows are created up front, and index i walks them in step with the map entries, so
        // row i holds the i-th entry.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, entries.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
          DynamicObject dynamicObject = entryEntity.get(i);
          dynamicObject.set("fieldkey", entry.getKey());
          dynamicObject.set("fieldname", entry.getValue());
          i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
      }

      // 4 期间扩展
      if (Objects.equals(param.getSelectMode(), "bd_period")) {
        this.getView().setVisible(Boolean.TRUE, "flexpanelap");
        this.getModel().setValue("matchscope", param.getPeriodMatchscope());
        this.getModel().setValue("startperiod", param.getStartPeriod());
        this.getModel().setValue("endperiod", param.getEndPeriod());
        this.getModel().setValue("dimension", param.getDimensionPk());
      } else {
        this.getView().setVisible(Boolean.FALSE, "flexpanelap");
      }
    } catch (Exception ex) {
      ViewHelper.showTip(this.getView(), ex);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // 1 选中已选字段
    TagTextFiledData data = this.getTagTextFiledData();
    Object selectfields = data.getValue();
    // The stored value is compared with each row's fieldkey, and only the first matching row is
    // selected; if no row matches, nothing is preselected.
    if (StringUtils.isNotBlank(selectfields)) {
      int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
      for (int i = 0; i < entryRowCount; i++) {
        if (Objects.equals(selectfields, this.getModel().getValue("fieldkey", i))) {
          EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
          entryGrid.selectRows(new int[] {i}, -1);
          break;
        }
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
  }

  /**
   * 确定
   */
  @Override
  protected void btnOk() {
    // 1 data
    TagTextFiledData data = this.getTagTextFiledData();
    // 记录字段选择
    EntryGrid entry = this.getControl(ENTRY_ENTITY);
    int[] selectRows = entry.getSelectRows();
    if (selectRows != null && selectRows.length != 0) {
      // Each selected row overwrites value and text, so with several rows selected the last one in
      // the array wins.
      for (int selectRow : selectRows) {
        String fieldkey = (String) this.getModel().getValue("fieldkey", selectRow);
        String fieldname = (String) this.getModel().getValue("fieldname", selectRow);
        data.setValue(fieldkey);
        data.setText(fieldname);
      }

      // 2.0 期间扩展
      String paramStr = (String) data.getParams().get("MatchParam");
      MatchParam param =
          (MatchParam) SerializationUtils.fromJsonString(paramStr, MatchParam.class);
      // The period fields are read back only in bd_period mode; in other modes the stored
      // MatchParam is left untouched.
      if (Objects.equals(param.getSelectMode(), "bd_period")) {
        // 匹配范围
        param.setPeriodMatchscope((String) this.getModel().getValue("matchscope"));
        // 匹配开始期间
        param.setStartPeriod(this.getModel().getValue("startperiod_id"));
        // 匹配结束期间
        param.setEndPeriod(this.getModel().getValue("endperiod_id"));

        // 2.1 期间校验
        if (param.getStartPeriod() > param.getEndPeriod()) {
          this.getView().showTipNotification(
              ResManager.loadKDString("“开始期间”要小于等于“结束期间”。",
                  "EntityFieldSelcectPlugin_1", "macc-faf-formplugin", new Object[] {}));
          return;
        }
        // The edited param is serialized back into data's params so the parent receives the new
        // period settings.
        data.getParams().put("MatchParam",
            SerializationUtils.toJsonString(param));
      }

      // 3 save
      this.getView().returnDataToParent(data);
      this.getView().close();
      return;
    }
    // 未选择字段提示
    this.getView().showTipNotification(
        ResManager.loadKDString("请选择一个“字段”。", "EntityFieldSelcectPlugin_0",
            "macc-faf-formplugin", new Object[] {}));
  }
}
