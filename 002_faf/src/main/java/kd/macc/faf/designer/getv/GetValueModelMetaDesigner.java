/*
 * Builds and saves the form and list metadata of a value-fetching model's data table from the
 * model's dimension and measure columns. When the table already exists, save compares it with the
 * current columns. A removed column drops and rebuilds the table, an added column only clears its
 * data, and no change skips saving. The list view gets an org filter, a period filter for some
 * period types, every column, refresh and close buttons, and a list plugin.
 */
package kd.macc.faf.designer.getv;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.enums.FieldLang;
import kd.macc.faf.designer.enums.OperationLang;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaDesigner;
import kd.macc.faf.designer.meta.MetaUtil;

/**
 *创建取值模型表的元数据
 */
public class GetValueModelMetaDesigner {

    private final GetValueModelBusinessDynamic getVmodel;

    /**
     * An existing wrapper is reused as is, keeping its cached columns and dimensions. Any other
     * input is loaded through the wrapper's create.
     */
    private GetValueModelMetaDesigner(Object getVmodel) {
        if (getVmodel instanceof GetValueModelBusinessDynamic) {
            this.getVmodel = (GetValueModelBusinessDynamic) getVmodel;
        } else {
            this.getVmodel = GetValueModelBusinessDynamic.create(getVmodel);
        }
    }

    public static GetValueModelMetaDesigner create(Object object) {
        return new GetValueModelMetaDesigner(object);
    }

    private MetaDesigner createMetaDesigner() {
        // The table name is stored under zh_CN only.
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), getVmodel.geTableName());
        MetaDesigner metaDesigner = new MetaDesigner(getVmodel.getDataBaseType(), getVmodel.getTableNumber(), tableName);
        metaDesigner.setSummingMerge(java.lang.Boolean.TRUE);
        return metaDesigner;
    }

    public boolean save() {
        try {
            // A blank table number returns true with nothing built or saved.
            if (StringUtils.isBlank(getVmodel.getTableNumber())) {
                return true;
            }
            MetaDesigner metaDesigner = (this.createMetaDesigner());
            this.addCommonSysFields(metaDesigner);
            if (MetadataDao.checkNumber(getVmodel.getTableNumber())) {
                // The removed-column check runs first, so when columns are both removed and added,
                // the table is dropped and rebuilt. The system field is added again after the
                // reset.
                if (metaDesigner.existDeleteField(getVmodel.getAllColumn())) {
                    MetaUtil.deleteFormTable(getVmodel.getDataBaseType(), getVmodel.getTableNumber());
                    metaDesigner.resetMetaTable();
                    this.addCommonSysFields(metaDesigner);
                } else if (metaDesigner.existAddField(getVmodel.getAllColumn())) {
                    MetaUtil.clearTableData(getVmodel.getDataBaseType(), getVmodel.getTableNumber());
                } else {
                    // Neither a removed nor an added column means nothing is saved, and the method
                    // returns false.
                    return false;
                }
            }
            metaDesigner.setColumnProp(getVmodel.getAllColumn());
            this.buildListMeta(metaDesigner);
            metaDesigner.save(getVmodel.getDataBaseType());
            return true;
        } catch (Exception ex) {
            throw FAFUtils.bizExption("designer: index model save.", ex);
        }
    }

    /**
     * Deletes the table by table number and returns true whenever the call does not throw.
     */
    public boolean delete() {
        MetaUtil.deleteTable(getVmodel.getDataBaseType(), getVmodel.getTableNumber());
        return true;
    }

    private void buildListMeta(MetaDesigner designer) {
        designer.initListContainerAp(MetaUtil.toLocaleString(new LocaleString(getVmodel.geTableName())));
        designer.createIndex();

        // getOrgField and getPeriodField throw when the required dimensions are missing, and save
        // then rewraps that error.
        designer.addFilterGridViewAp(getVmodel.getOrgField().getNumber(), true, false);
        String periodEntityId = getVmodel.getPeriodField().getBaseEntityNumber();
        // A period filter is added only when the period's base entity is bd_period or
        // pa_analysisperiod.
        if ("bd_period".equals(periodEntityId) || "pa_analysisperiod".equals(periodEntityId)) {
            designer.addFilterGridViewAp(getVmodel.getPeriodField().getNumber(), true, false);
        }

        // 隐藏方案、快速查询
        designer.getListMetaItemById("schemefilterview").setVisible("");
        designer.getListMetaItemById("fastsearchgridview").setVisible("");
        ((BillListAp)designer.getListMetaItemById("_BillList_")).setSelectedAll(false);
        ((ListGridViewAp)designer.getListMetaItemById("gridview")).setShowSelCheckbox(false);

        List<ColumnProp> allColumn = getVmodel.getAllColumn();
        // Each column key is added to the list in getAllColumn order: dimensions first, then
        // measures.
        for (ColumnProp columnProp : allColumn) {
            designer.addFieldToList(columnProp.getKey());
        }

        designer.addBarItemApToList(OperationLang.refresh);
        designer.addBarItemApToList(OperationLang.btn_close);

        designer.addListPlugin(MetaUtil.createPlugin("kd.macc.faf.designer.plugin.GetValueModelDynamicMetaList"));
    }

    private void addCommonSysFields(MetaDesigner designer) {
        designer.addSysField(FieldLang.createstamp.createField());
    }

}
