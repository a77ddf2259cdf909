/*
 * Builds the list-form metadata for a base data form. A new FormMetadata is created, set as the
 * list meta on the form's root BasedataFormAp, and filled with a fixed tree of layout items. Items
 * are linked through parent ids: the filter container, toolbar and bill list sit under the root
 * key; fast search, filter grid and scheme filter sit under the filter container; the grid and
 * analysis views sit under the bill list; and the sequence column sits under the grid view. The
 * form's root AP must be a BasedataFormAp, or the cast throws.
 */
package kd.macc.faf.designer.meta;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.QingViewAp;

/**
 * 模型模板
 **/
public class MetaTemplate {

    /**
     * Key shared by the list FormMetadata and its root ListFormAp. Child items use it as their
     * parent id.
     */
    public static final String AP_LIST_ROOT_KEY = "subformdesigner";

    public static FormMetadata buildListMetaTemplate(FormMetadata formMeta,
                                                     LocaleString title) {
        // The new list meta is attached to this root before items are added, so the caller's form
        // and the returned value are the same object.
        BasedataFormAp basedataFormAp = (BasedataFormAp) formMeta.getRootAp();
        FormMetadata listMeta = new FormMetadata();
        // The ids of the list meta, the root AP and the sequence column are generated on each
        // call. Every other item uses a fixed id equal to its key, so that parent ids can name it.
        listMeta.setId(MetaUtil.genMetaDataId());
        listMeta.setKey(MetaTemplate.AP_LIST_ROOT_KEY);
        listMeta.setModelType("BillListCardViewModel");
        listMeta.setBizappId(formMeta.getBizappId());
        listMeta.setName(title);
        basedataFormAp.setListMeta(listMeta);

        ListFormAp listFormAp = new ListFormAp();
        listFormAp.setId(MetaUtil.genMetaDataId());
        listFormAp.setKey(MetaTemplate.AP_LIST_ROOT_KEY);
        listFormAp.setLanguage(Lang.zh_CN.toString());
        listFormAp.setAlignItems("stretch");
        listFormAp.setLockStyle(2);
        listFormAp.setPkId("2NQBZU//++MS");
        listFormAp.setDirection("column");
        listFormAp.setWrap(false);
        listFormAp.setName(formMeta.getName());
        listMeta.getItems().add(listFormAp);

        FilterContainerAp filterContainerAp = new FilterContainerAp();
        filterContainerAp.setId("_FilterContainer_");
        filterContainerAp.setKey("_FilterContainer_");
        filterContainerAp.setGrow(0);
        // Parent ids refer to keys: the root's is AP_LIST_ROOT_KEY, and the filter children below
        // use "_FilterContainer_".
        filterContainerAp.setParentId(MetaTemplate.AP_LIST_ROOT_KEY);
        listMeta.getItems().add(filterContainerAp);

        FastSearchGridViewAp fastSearchGridViewAp = new FastSearchGridViewAp();
        fastSearchGridViewAp.setId("fastsearchgridview");
        fastSearchGridViewAp.setKey("fastsearchgridview");
        fastSearchGridViewAp.setParentId("_FilterContainer_");
        fastSearchGridViewAp.setName(new LocaleString("fastsearchgridview"));
        listMeta.getItems().add(fastSearchGridViewAp);

        FilterGridViewAp filterGridViewAp = new FilterGridViewAp();
        filterGridViewAp.setId("filtergridview");
        filterGridViewAp.setKey("filtergridview");
        filterGridViewAp.setParentId("_FilterContainer_");
        filterGridViewAp.setName(new LocaleString("filtergridview"));
        listMeta.getItems().add(filterGridViewAp);

        SchemeFilterViewAp schemeFilterViewAp = new SchemeFilterViewAp();
        schemeFilterViewAp.setId("schemefilterview");
        schemeFilterViewAp.setKey("schemefilterview");
        schemeFilterViewAp.setParentId("_FilterContainer_");
        schemeFilterViewAp.setName(new LocaleString("schemefilterview"));
        listMeta.getItems().add(schemeFilterViewAp);

        ToolbarAp toolbarAp = new ToolbarAp();
        toolbarAp.setId("_toolbar_");
        toolbarAp.setKey("_toolbar_");
        toolbarAp.setParentId(MetaTemplate.AP_LIST_ROOT_KEY);
        toolbarAp.setName(new LocaleString("_toolbar_"));
        listMeta.getItems().add(toolbarAp);

        BillListAp billListAp = new BillListAp();
        billListAp.setId("_BillList_");
        billListAp.setKey("_BillList_");
        billListAp.setQueryType("1");
        // The bill list is bound to the same entity as the source form and takes its name.
        billListAp.setEntityId(formMeta.getEntityId());
        billListAp.setParentId(AP_LIST_ROOT_KEY);
        billListAp.setName(formMeta.getName());
        listMeta.getItems().add(billListAp);

        // The sequence column names "gridview" as its parent, which is the grid view item added
        // right after it.
        ListColumnAp seqCol = new ListColumnAp();
        seqCol.setId(MetaUtil.genMetaDataId());
        seqCol.setKey("listcolumnap");
        seqCol.setListFieldId("fseq");
        seqCol.setColumnOrderAndFilter("1");
        seqCol.setSeqColumnType("EntitySeq");
        seqCol.setOrder("NotOrder");
        // Display names come from ResManager keys in macc-faf-business and are tagged as zh_CN.
        seqCol.setName(new LocaleString(Lang.zh_CN.toString(),
                ResManager.loadKDString("序号", "MetaTemplate_0", "macc-faf-business", new Object[0])));
        seqCol.setParentId("gridview");
        listMeta.getItems().add(seqCol);

        // 表格视图
        ListGridViewAp listGridViewAp = new ListGridViewAp();
        listGridViewAp.setId("gridview");
        listGridViewAp.setKey("gridview");
        listGridViewAp.setParentId("_BillList_");
        listGridViewAp.setName(new LocaleString(Lang.zh_CN.toString(),
                ResManager.loadKDString("表格视图",
                        "MetaTemplate_1", "macc-faf-business", new Object[0])));
        listMeta.getItems().add(listGridViewAp);
        // 轻分析视图
        QingViewAp qingViewAp = new QingViewAp();
        // The analysis view is the only item here given an explicit visibility setting.
        qingViewAp.setVisible("default");
        qingViewAp.setId("qingview");
        qingViewAp.setKey("qingview");
        qingViewAp.setParentId("_BillList_");
        qingViewAp.setName(new LocaleString(Lang.zh_CN.toString(),
                ResManager.loadKDString("轻分析视图",
                        "MetaTemplate_2", "macc-faf-business", new Object[0])));
        listMeta.getItems().add(qingViewAp);
        return listMeta;
    }
}
