/*
 * Base for handlers whose records point at other entities by primary key. On export, loadData
 * pairs every record with an array of DynamicLink entries, one per configured link, each holding
 * the referenced record's number. On import, deSerialize walks those arrays and writes the
 * matching target primary key back into each field. That key comes either from records already
 * imported under another handler's key or from a query by number. Subclasses fill the link list in
 * setLinkConfigs and may narrow linkQFilter.
 */
package kd.macc.faf.export.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.export.DynamicExImport;
import kd.macc.faf.export.DynamicLink;

public abstract class DynamicExmapping extends DynamicExImport {
    /**
     * Filled once, during construction. Its order fixes the slot order of every exported link
     * array and the order in which links are applied on import.
     */
    private final List<DynamicLink> linkConfigs=new ArrayList<>();

    public List<DynamicLink> getLinkConfigs() {
        return linkConfigs;
    }

    // 子类在此添加关联配置
    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
    }

    public DynamicExmapping(Map<String,Map<Object,DynamicObject>> dynMaps,Object pkvalue){
        // setLinkConfigs runs inside this constructor, before any subclass field initializers, so
        // an override must only add to the list it is given.
        super(dynMaps,pkvalue);
        setLinkConfigs(linkConfigs);
    }

    /**
     * 返回实体用于匹配的编号字段
     */
    public String getNumberKey(String entityname) {
        // The two model entities are matched on shownumber; every other entity uses number.
        if ("epm_model".equals(entityname) || "bcm_model".equals(entityname)) {
            return "shownumber";
        } else {
            return "number";
        }
    }

    @Override
    public Object loadData() {
        // The inherited loader must return a DynamicObject array here. Link arrays are added in
        // the same order, so link index i belongs to data index i.
        DynamicObject[] data=(DynamicObject[])super.loadData();
        List<DynamicLink[]> linkdatas= new ArrayList<>(data.length);
        List<DynamicLink> configs=getLinkConfigs();
        for (DynamicObject dynamic:data){
            DynamicLink[] linkdata=getDynamicLinkdata(configs, dynamic);
            //创建关联对象
            linkdatas.add(linkdata);
        }
        Map<String,Object> map=new HashMap<>();
        map.put("data",data);
        map.put("link",linkdatas);
        return map;
    }

    /**
     * Builds one slot per config. An entity name of "#" marks an entry collection: each row is
     * processed recursively with the entry configs, and its array is appended to entrydata in row
     * order. Otherwise the field's primary key is turned into a number. An unresolved slot stays
     * null, so with four configs and the second unresolved the result is [link, null, link, link].
     */
    private DynamicLink[] getDynamicLinkdata(List<DynamicLink> configs, DynamicObject dynamic) {
        DynamicLink[] linkdata=new DynamicLink[configs.size()];
        for(int i=0;i<configs.size();i++){
            DynamicLink link=configs.get(i);
            // The copy keeps the unresolved "$field" entity name, so import resolves the variable
            // entity again from its own record.
            DynamicLink newLink=new DynamicLink(link.getLinkfield(),link.getEntityname());
            newLink.setByImportKey(link.getByImportKey());
            if ("#".equals(link.getEntityname())){
                List<DynamicLink> _configs=link.getEntryconfigs();
                DynamicObjectCollection collection=dynamic.getDynamicObjectCollection(link.getLinkfield());
                for (DynamicObject _dynamic:collection){
                    DynamicLink[] _linkdata=getDynamicLinkdata(_configs,_dynamic);
                    newLink.getEntrydata().add(_linkdata);
                }
            }else{
                long pkvalue=dynamic.getLong(link.getLinkfield());
                // 变量实体场景：实体名为$+字段名，实际实体取该字段的值
                String entityname= link.getEntityname();
                if(entityname.startsWith("$")){
                    // 前面为字段名的对应值
                    entityname= dynamic.getString(entityname.substring(1));
                }
                boolean find=setNumberByPkvalue(newLink,pkvalue,entityname);
                if(!find){
                    continue;
                }
            }
            linkdata[i]=newLink;
        }
        return linkdata;
    }

    /**
     * Returns false for an empty entity name, or when the cache has no record for the key, and
     * leaves the link's number unset in both cases. Only the number field is loaded.
     */
    protected boolean setNumberByPkvalue(DynamicLink newLink, long pkvalue, String entityname) {
        if(StringUtils.isEmpty(entityname)){//实体名无法确定时直接跳过
            return false;
        }
        DynamicObject cacheDyn= BusinessDataServiceHelper.loadSingleFromCache(pkvalue,entityname,getNumberKey(entityname));
        if(cacheDyn!=null) {
            newLink.setNumber(cacheDyn.getString(getNumberKey(entityname)));
        }else{
            return false;
        }
        return true;
    }

    @Override
    public DynamicObject[] deSerialize(String dynbase64){
        // Expects the data and link entries written by loadData. The link list must be at least as
        // long as data and is matched by position.
        HashMap<String,Object> map=SerializationUtils.deSerializeFromBase64(dynbase64);
        DynamicObject[] data=(DynamicObject[])map.get("data");
        List<DynamicLink[]> linkdatas=FAFUtils.cast(map.get("link"));
        for (int i=0;i<data.length;i++){
            DynamicObject dynamic=data[i];
            DynamicLink[] linkdata=linkdatas.get(i);
            linkDynamicObject(dynamic,linkdata);
        }
        return data;
    }

    /**
     * Applies links in config order, so a later link's filter can read a field that an earlier
     * link has already set. Null slots from export are skipped. Entry links recurse row by row,
     * pairing collection row i with entrydata i, so imported entries must keep their exported
     * order.
     */
    private void linkDynamicObject(DynamicObject dynamic, DynamicLink[] linkdata) {
        for (DynamicLink link:linkdata){
            if(link==null){
                continue;
            }
            String entityname= link.getEntityname();
            if ("#".equals(entityname)){
                DynamicObjectCollection collection=dynamic.getDynamicObjectCollection(link.getLinkfield());
                List<DynamicLink[]> entrydata= link.getEntrydata();
                for (int i=0;i<collection.size();i++){
                    DynamicObject _dynamic=collection.get(i);
                    linkDynamicObject(_dynamic,entrydata.get(i));
                }
            }else{
                // With an import key, the target comes from the map of records already imported by
                // that handler, looked up by the link's number; otherwise the entity is queried.
                if(StringUtils.isNotEmpty(link.getByImportKey())){
                    DynamicObject dyna=  dynaMaps.get(link.getByImportKey()).get(link.getNumber());
                    dynamic.set(link.getLinkfield(),dyna.getPkValue());
                }else
                    linkdata(dynamic, link);
            }
        }
    }

    private void linkdata(DynamicObject dynamic, DynamicLink link) {
        String entityname= link.getEntityname();
        // Overwrites the link's entity name with the value of the named field, so the query and
        // any error message use the real entity.
        if(entityname.startsWith("$")){
            link.setEntityname(dynamic.getString(entityname.substring(1)));
        }
        // A limit of two is enough to tell none, one and many apart.
        List<Object> ids= QueryServiceHelper.queryPrimaryKeys(link.getEntityname(),
                linkQFilter(dynamic, link).toArray(), null, 2);
        if(ids.size()==0){ // 1、基础资料不存在\还是多个
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：基础资料（编号：%2$s；名称：%3$s）不存在，请检查系统配置。", "DynamicExmapping_0", "macc-faf-business", new Object[0]),
                    getTip(),link.getNumber(),getEntityCaption(link.getEntityname())));
        }
        if(ids.size()>1){
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：基础资料（编号：%2$s；名称：%3$s）存在多个，请检查系统配置。", "DynamicExmapping_1", "macc-faf-business", new Object[0]),
                    getTip(),link.getNumber(),getEntityCaption(link.getEntityname())));
        }
        dynamic.set(link.getLinkfield(),ids.get(0));
    }

    /**
     * The default match is the entity's number key equal to the exported number; subclasses add
     * conditions when numbers repeat under different parents.
     */
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink linkCompare) {
        return new QFilter(getNumberKey(linkCompare.getEntityname()),QCP.equals,linkCompare.getNumber());
    }

    @Override
    protected void putDynamic(DynamicObject importDyn,DynamicObject newDyn){
        // Skipped when either side is null. Otherwise the new record is stored under this
        // handler's key, keyed by the imported record's primary key.
        if(importDyn==null || newDyn==null){
            return ;
        }
        dynaMaps.get(getKey()).put(importDyn.getPkValue(),newDyn);
    }
    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
