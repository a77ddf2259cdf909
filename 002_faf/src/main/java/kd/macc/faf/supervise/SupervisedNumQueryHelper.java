/*
 * Looks up benchmark values for an industry classification. queryIndustryMapping picks the
 * industry mapping that applies to a year. queryDbValueToForm follows that mapping's entries from
 * a source industry id to mapped class ids, then queries faf_epe_db rows for a scale and release
 * year; addFormQFilter merges form filters into that query and drops or renames some of them.
 * queryEpeMappingDbValueFromForm turns those rows into faf_sywg_db objects.
 */
package kd.macc.faf.supervise;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数值查询
 */
public class SupervisedNumQueryHelper {

    /**
     * Returns the first loaded mapping whose creation year is at or before queryYear, or null when
     * none qualifies. With createtime descending, mappings created 2023 and 2021 and queryYear
     * 2022 give the 2021 one. queryYear must not be null, because it is unboxed in the comparison.
     */
    public static DynamicObject queryIndustryMapping(Integer queryYear) {
        Map<Object, DynamicObject> industryMappingMap = BusinessDataServiceHelper.loadFromCache("faf_industrymapping",
                "id,sourcedimension,targetdimension,createtime", new QFilter[]{}, "createtime desc");
        DynamicObject dbIndustry = null;
        for (DynamicObject industryMapping : industryMappingMap.values()) {
            Date createTime = industryMapping.getDate("createtime");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(createTime);
            int dbYear = calendar.get(Calendar.YEAR);
            if (dbYear <= queryYear) {
                dbIndustry = industryMapping;
                break;
            }
        }
        return dbIndustry;
    }

    /**
     * Copies each row into a new faf_sywg_db object, storing the index as its name text and each
     * benchmark value as a string. An empty or null query result gives an empty collection, so
     * callers never receive null.
     */
    public static DynamicObjectCollection queryEpeMappingDbValueFromForm(String sywgIndustryId,String industryMappingId,String enterpriseScale,String releaseYear,QFilter[] filters){
        DynamicObjectCollection epeDbs = queryDbValueToForm(sywgIndustryId, industryMappingId, enterpriseScale, releaseYear, filters);
        if(epeDbs != null && !epeDbs.isEmpty()){
            DynamicObjectCollection resultList = new DynamicObjectCollection();
            for (DynamicObject dync : epeDbs) {
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("faf_sywg_db");
                dyn.set("index",dync.getString("index.name"));
                dyn.set("excellentvalue",dync.getString("excellentvalue"));
                dyn.set("goodvalue",dync.getString("goodvalue"));
                dyn.set("average",dync.getString("average"));
                dyn.set("lowervalue",dync.getString("lowervalue"));
                dyn.set("worsevalue",dync.getString("worsevalue"));
                resultList.add(dyn);
            }
            return resultList;
        }else{
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("faf_sywg_db");
            DynamicObjectCollection emptyDynObjList = new DynamicObjectCollection();
            emptyDynObjList.add(dyn);
            emptyDynObjList.clear();
            return emptyDynObjList;//取不到则返回空集合
        }
    }

    /**
     * industryMappingId must be a numeric string, because Long.parseLong throws otherwise.
     */
    public static DynamicObjectCollection queryDbValueToForm(String sywgIndustryId,String industryMappingId,String enterpriseScale,String releaseYear,QFilter[] filters) {
        QFilter filter = new QFilter("id", QCP.equals, Long.parseLong(industryMappingId));
        DynamicObject[] industryMappingDyns = BusinessDataServiceHelper.load("faf_industrymapping",
                "entryentity.epeclass,entryentity.sywgclass", new QFilter[]{filter});
        HashSet<Long> epeIdSet = new HashSet<>(8);
        // For each loaded mapping, only the first entry whose sywgclass id equals sywgIndustryId
        // adds its epeclass id, and later matching entries are ignored.
        for (DynamicObject industryMapping : industryMappingDyns) {
            List<DynamicObject> collect = industryMapping.getDynamicObjectCollection("entryentity").stream()
                    .filter((entry) ->
                            Long.valueOf(sywgIndustryId).equals(entry.getDynamicObject("sywgclass").get("id"))
                    ).collect(Collectors.toList());
            if (collect.size() > 0) {
                epeIdSet.add(collect.get(0).getDynamicObject("epeclass").getLong("id"));
            }
        }
        // With no mapped class there is nothing to query, so an empty collection is returned.
        if(epeIdSet.isEmpty()){
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("faf_sywg_db");
            DynamicObjectCollection emptyDynObjList = new DynamicObjectCollection();
            emptyDynObjList.add(dyn);
            emptyDynObjList.clear();
            return emptyDynObjList;//取不到则返回空集合
        }
        // Rows must match the scale and release year exactly and belong to one of the mapped class
        // groups, with the form filters and-ed on top.
        QFilter qFilter = new QFilter("enterprisescale", QCP.equals, enterpriseScale);
        qFilter.and(new QFilter("releaseyear", QCP.equals, releaseYear));
        qFilter.and(new QFilter("group", QCP.in, epeIdSet));
        addFormQFilter(filters,qFilter);
        DynamicObjectCollection epeDbs = QueryServiceHelper.query("faf_epe_db",
                "index.id,index.name,index.number,excellentvalue,goodvalue,average,lowervalue,worsevalue",
                new QFilter[]{qFilter});
        return epeDbs;
    }

    /**
     * The result of each and call is not used, so conditions accumulate on qFilter itself. Null or
     * empty filters add nothing.
     */
    private static void addFormQFilter(QFilter[] filters,QFilter qFilter) {
        if(filters == null || filters.length == 0){
            return;
        }
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            // A group condition from the form is skipped because the query already limits group to
            // the mapped class ids.
            if(StringUtils.equals(property,"group")){
                continue;
            }
            // Keeps the form's comparison operator and value but applies them to the name of the
            // referenced index.
            if(StringUtils.equals(property,"index")){//映射字段不一致
                qFilter.and(new QFilter("index.name", filter.getCP(), filter.getValue()));
            }else{
                qFilter.and(filter);
            }
        }
    }

    /**
     * Fetches the id of the industry numbered 001030. That record must exist, because getString is
     * called on the result without a null check.
     */
    public static String querySywgDefaultId(){
        QFilter qFilter = new QFilter("number", QCP.equals, "001030");
        DynamicObject sywgIndustry = QueryServiceHelper.queryOne("faf_sywg_industry","id", new QFilter[]{qFilter});
        return sywgIndustry.getString("id");
    }

}
