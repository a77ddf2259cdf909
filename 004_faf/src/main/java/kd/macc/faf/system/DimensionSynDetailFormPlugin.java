/*
 * Fills a read-only entry with the outcome of one dimension sync log, whose id arrives as the
 * dimlogid custom parameter. The log stores succeeded and failed record ids as comma-separated
 * tags. fieldnumber holds comma-separated entity names when fieldtype is "Basedata", and
 * assistant-data group ids otherwise. Rows are pre-created, then filled in order: successes with
 * synstatus "1", then failures with synstatus "0", each showing the record's number and name.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

public class DimensionSynDetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Any exception from loading is passed to PluginExceptionHelper.throwKDBizException.
        try {
            this.setListData();
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private void setListData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object dimlogid = formShowParameter.getCustomParam("dimlogid");
        QFilter filter0 = new QFilter("id", "=", dimlogid);
        DynamicObject synlog = QueryServiceHelper.queryOne("faf_dim_vector_synlog", "billfail_tag, billsuccess_tag, fieldnumber,fieldtype", filter0.toArray());
        String billfail_tag=synlog.getString("billfail_tag");
        String billsuccess_tag=synlog.getString("billsuccess_tag");
        String fieldnumber=synlog.getString("fieldnumber");

        String fieldtype=synlog.getString("fieldtype");

        // With no field list there is nothing to query, so the entry is left untouched and is not
        // cleared.
        if(StringUtils.isEmpty(fieldnumber)){
            return;
        }
        String[] fields = fieldnumber.split(",");
        this.getModel().deleteEntryData("entryentity");
        Set<Long> fails=new HashSet<>(8);
        // Empty pieces are skipped and the set removes repeats, so "101,,102,101" gives {101,
        // 102}.
        if(StringUtils.isNotEmpty(billfail_tag)){
            String[] split = billfail_tag.split(",");
            for(String idstr:split){
                if(StringUtils.isEmpty(idstr))continue;
                fails.add(Long.parseLong(idstr));
            }
        }
        Set<Long> successs=new HashSet<>(8);
        if(StringUtils.isNotEmpty(billsuccess_tag)){
            String[] split = billsuccess_tag.split(",");
            for(String idstr:split){
                if(StringUtils.isEmpty(idstr))continue;
                successs.add(Long.parseLong(idstr));
            }
        }
        // Rows are created for the count of distinct ids only. Ids that no query returns leave
        // trailing rows blank.
        int size=fails.size()+successs.size();
        if(size<=0){
            return;
        }
        this.getModel().batchCreateNewEntryRow("entryentity", size);

        // index is shared by the success and failure loops, so failure rows continue directly
        // after the last success row.
        int index=0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if(successs.size()>0){
            if("Basedata".equals(fieldtype)){//基础资料维度
                // For base data, every listed entity name is queried with the same id set, and
                // every match takes the next row.
                for (String field : fields) {

                    if(StringUtils.isEmpty(field))continue;
                    QFilter filter = new QFilter("id", "in", successs);
                    DynamicObjectCollection query = QueryServiceHelper.query(field, "id, name, number", filter.toArray());
                    for(DynamicObject dy:query){
                        DynamicObject dynamicObject = entryEntity.get(index);
                        dynamicObject.set("synnumber",dy.getString("number"));
                        dynamicObject.set("synname",dy.getString("name"));
                        dynamicObject.set("synstatus","1");
                        index++;
                    }
                }
            }else {
                // Outside base data, each field piece is parsed as a group id, so a non-numeric or
                // empty piece throws NumberFormatException.
                Set<Long> groups=new HashSet<>(8);
                for (String num : fields) {
                    groups.add(Long.parseLong(num));
                }
                QFilter qFilter = new QFilter("id", "in", successs);
                qFilter.and("group", "in", groups);
                // Limiting by group as well as id keeps the rows to assistant data of the synced
                // groups.
                DynamicObjectCollection bos_assistantdata_detail = QueryServiceHelper.query("bos_assistantdata_detail", "id,name,number", qFilter.toArray());

                for(DynamicObject dy:bos_assistantdata_detail){
                    DynamicObject dynamicObject = entryEntity.get(index);
                    dynamicObject.set("synnumber",dy.getString("number"));
                    dynamicObject.set("synname",dy.getString("name"));
                    dynamicObject.set("synstatus","1");
                    index++;
                }


            }
        }

        // Mirrors the success branch, but marks each row as a failure with synstatus "0".
        if(fails.size()>0){
            if("Basedata".equals(fieldtype)){//基础资料维度
                for (String field : fields) {

                    if(StringUtils.isEmpty(field))continue;
                    QFilter filter = new QFilter("id", "in", fails);
                    DynamicObjectCollection query = QueryServiceHelper.query(field, "id, name, number", filter.toArray());
                    for(DynamicObject dy:query){
                        DynamicObject dynamicObject = entryEntity.get(index);
                        dynamicObject.set("synnumber",dy.getString("number"));
                        dynamicObject.set("synname",dy.getString("name"));
                        dynamicObject.set("synstatus","0");
                        index++;
                    }
                }
            }else {
                Set<Long> groups=new HashSet<>(8);
                for (String num : fields) {
                    groups.add(Long.parseLong(num));
                }
                QFilter qFilter = new QFilter("id", "in", fails);
                qFilter.and("group", "in", groups);
                DynamicObjectCollection bos_assistantdata_detail = QueryServiceHelper.query("bos_assistantdata_detail", "id,name,number", qFilter.toArray());
                for(DynamicObject dy:bos_assistantdata_detail){
                    DynamicObject dynamicObject = entryEntity.get(index);
                    dynamicObject.set("synnumber",dy.getString("number"));
                    dynamicObject.set("synname",dy.getString("name"));
                    dynamicObject.set("synstatus","0");
                    index++;
                }
            }
        }
        // Rows were changed directly on the entry collection, so the entry control is refreshed
        // explicitly.
        this.getView().updateView("entryentity");

    }
}
