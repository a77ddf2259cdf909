/*
 * Reads a data source configuration record into a source type, an optional OLAP request parameter
 * and a list of dimension filters. loadFromDynamicObject first runs the base loader and then maps
 * datasource_type. Next it builds the request parameter from paramsrc_tag and turns each entry row
 * into a FilterEntry that parses its JSON member list. Filters without members are dropped, so
 * every kept entry has a member set.
 */
package kd.macc.faf.model.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;

import org.apache.commons.lang3.StringUtils;

public class DataSourceConfigModel extends BasePropModel {

    DataSourceTypeEnum dataSourceTypeEnum;
    OlapRequestParam olapRequestParam;

    List<FilterEntry> filterEntries;

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
        super.loadFromDynamicObject(sourceDynamicObject);
        // The same type code is mapped twice: to DataSourceTypeEnum here, and to
        // OlapFromServiceEnum when the request parameter is built.
        String type = sourceDynamicObject.getString("datasource_type");
        this.dataSourceTypeEnum = DataSourceTypeEnum.getEnum(type);
        String paramsrc_tag = sourceDynamicObject.getString("paramsrc_tag");
        // With a blank tag, no parameter is built and olapRequestParam keeps its current value.
        if (StringUtils.isNotBlank(paramsrc_tag)) {
            this.olapRequestParam = ParamBuilder.getParam(OlapFromServiceEnum.getEnum(type),
                paramsrc_tag);
        }
        DynamicObjectCollection entryentity = sourceDynamicObject.getDynamicObjectCollection("entryentity");
        // An empty entry table gives an immutable empty list, so callers must not add to it. A
        // non-empty table gives a mutable list, which can still end up empty.
        if (entryentity.size() > 0) {
            this.filterEntries = new ArrayList<>(entryentity.size());
            for (DynamicObject dynamicObject : entryentity) {
                FilterEntry filterEntry = new FilterEntry();
                filterEntry.loadFromDynamicObject(dynamicObject);
                // Rows whose dimensiontext_tag was blank leave memberNumbers null and are skipped
                // here.
                if (filterEntry.memberNumbers != null) {
                    this.filterEntries.add(filterEntry);
                }
            }
        } else {
            this.filterEntries = Collections.emptyList();
        }
    }

    public DataSourceTypeEnum getDataSourceTypeEnum() {
        return dataSourceTypeEnum;
    }

    public void setDataSourceTypeEnum(DataSourceTypeEnum dataSourceTypeEnum) {
        this.dataSourceTypeEnum = dataSourceTypeEnum;
    }

    public OlapRequestParam getOlapRequestParam() {
        return olapRequestParam;
    }

    public void setOlapRequestParam(OlapRequestParam olapRequestParam) {
        this.olapRequestParam = olapRequestParam;
    }

    public List<FilterEntry> getFilterEntries() {
        return filterEntries;
    }

    public void setFilterEntries(List<FilterEntry> filterEntries) {
        this.filterEntries = filterEntries;
    }

    /**
     * One filter row: the dimension number plus the set of member numbers selected for that
     * dimension.
     */
    public static class FilterEntry extends IDataBaseModel<Long, String, String> {

        String dimNumber;
        Set<String> memberNumbers;

        @Override
        public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
            super.loadFromDynamicObject(sourceDynamicObject);
            String dimensiontext_tag = sourceDynamicObject.getString("dimensiontext_tag");
            this.dimNumber = sourceDynamicObject.getString("dimensionnum");
            // The tag is a JSON array of objects, and only each object's number is kept. The set
            // merges repeats, so [{"number":"A"},{"number":"A"},{"number":"B"}] yields {A, B}.
            if (StringUtils.isNotBlank(dimensiontext_tag)) {
                JSONArray jsonArray = JSONArray.parseArray(dimensiontext_tag);
                this.memberNumbers = new HashSet<>(jsonArray.size());
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    this.memberNumbers.add(jsonObject.getString("number"));
                }
            }
        }

        public Set<String> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(Set<String> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }

        public String getDimNumber() {
            return dimNumber;
        }

        public void setDimNumber(String dimNumber) {
            this.dimNumber = dimNumber;
        }
    }

}
