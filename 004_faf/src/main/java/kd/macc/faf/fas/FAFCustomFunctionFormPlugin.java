/*
 * Lists enabled index functions from faf_indexfunction as cards with their descriptions, and
 * returns the chosen function's insert template to the parent as JSON. The OK button starts
 * disabled and is enabled by a row click. When clicked, it looks up the current row's code in a
 * fixed template map and then closes.
 */
package kd.macc.faf.fas;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自定义函数列表
 */
public class FAFCustomFunctionFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String BTNOK = "btnok";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Keys are lower-case function codes, and click lower-cases the stored code first. So POWER
     * and power both give power(index,value), and any other code gives null.
     */
    private final static Map<String, String> FUNCTION_INSERT_MAP = new HashMap<>(16);

    static {
        FUNCTION_INSERT_MAP.put("offset", "offset(index,value)");
        FUNCTION_INSERT_MAP.put("power", "power(index,value)");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (BTNOK.equals(controlKey)) {
            IDataModel model = this.getModel();
            // The current row index comes from the model; because OK is enabled only in
            // entryRowClick, a row has been clicked by the time this runs.
            int rowEntry = model.getEntryCurrentRowIndex(ENTRYENTITY);
            String functionName = model.getValue("functioncode", rowEntry).toString().toLowerCase();
            //把选中的函数返回给父页面
            Map<String, String> returnMap = Collections.singletonMap("function", FUNCTION_INSERT_MAP.get(functionName));
            // The map is sent as a JSON string, for example {"function":"offset(index,value)"}.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnMap));
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows come back in number order. When no function is enabled, no rows are added and the
        // OK button keeps its default state.
        DynamicObjectCollection list = QueryServiceHelper.query(
                "faf_indexfunction", "number,description", new QFilter("enable", "=", "1").toArray(), "number");
        if (!list.isEmpty()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject obj : list) {
                // Codes and descriptions are copied straight into new card rows, so row indexes
                // match the query order.
                DynamicObject entry = entrys.addNew();
                entry.set("functioncode", obj.getString("number"));
                entry.set("funtiondesc", obj.getString("description"));
            }
            // 默认显示第一条的描述
            setFunctionDesc(0);
            //点击选中行后，该按钮才变为可用
            this.getView().setEnable(Boolean.FALSE, BTNOK);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        // Only clicks on the entryentity card entry update the description and enable OK.
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            if (ENTRYENTITY.equals(entryKey)) {
                IDataModel model = this.getModel();
                int rowEntry = model.getEntryCurrentRowIndex(ENTRYENTITY);
                setFunctionDesc(rowEntry);
                this.getView().setEnable(Boolean.TRUE, BTNOK);
            }
        }
    }


    /**
     * Shows the given row's funtiondesc text as the content of the htmlap control.
     */
    private void setFunctionDesc(int rowEntry) {
        Html html = this.getView().getControl("htmlap");
        //设置html内容
        html.setConent((String) getModel().getValue("funtiondesc", rowEntry));
    }


}
