/*
 * Wraps a data source record whose settings point at a bcm_model record, and turns its stored
 * filter JSON into the fetch ranges that a synchronising API call uses. The constructor runs init,
 * which acts only when the synctype flag is set. It puts each filter entry either into the
 * scenario member list or into a per-dimension fetch scope, and it rejects a record that has no
 * scenario members. getFilters later merges those scopes, once, into one filter per dimension and
 * scope type. The model number and the system id both come from the "system" value of the
 * paramsrc_tag JSON, and the model number is cached after the first lookup that finds it.
 */
package kd.macc.faf.datasource.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasource.dto.DimensionFetchScope;
import kd.macc.faf.datasource.dto.MemberScope;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;
import kd.macc.faf.enums.OlapFromServiceEnum;

public class BcmDataSource extends DataSource {

    private static final long serialVersionUID = -4879621848977277880L;

    /**
     * One scope per non-scenario dimension whose filter text was not empty, filled by init in
     * entry order; each scope carries the dimension number that init sets on it.
     */
    private final List<DimensionFetchScope> fetchScopes = new ArrayList<>();

    /**
     * Cached by getModelNum; null until a lookup finds a row.
     */
    private String modelNum;

    // api接口查询的参数结构
    private List<BcmApiFilter> filters;
    /**
     * Members of the Scenario entry; stays null when synctype is false.
     */
    private List<MemberScope> scenarios;

    public BcmDataSource(DynamicObject dynamicObject) {
        super(dynamicObject);
        // Parsing happens here, so a record without scenario members fails when it is constructed
        // rather than when data is fetched.
        this.init();
    }

    private void init() {
        boolean synctype = this.getDynamic().getBoolean("synctype");
        // When the flag is false, no entries are read, fetchScopes stays empty and scenarios stays
        // null.
        if (synctype) {
            DynamicObjectCollection entryentity = this.getDynamic().getDynamicObjectCollection("entryentityfilterapi");
            for (DynamicObject dynamic : entryentity) {
                String textfilterTag = dynamic.getString("textfilter_tag");
                String dimNumber = dynamic.getString("bcmdimension.number");
                // The Scenario entry is parsed without the emptiness check used for other
                // dimensions, and only its members are kept; a later Scenario entry replaces an
                // earlier one's list.
                if ("Scenario".equals(dimNumber)) {
                    DimensionFetchScope scope = SerializationUtils.fromJsonString(textfilterTag, DimensionFetchScope.class);
                    this.scenarios = scope.getMembers();
                } else {
                    // Other dimensions with blank filter text are skipped, so they add no filter
                    // at all.
                    if (StringUtils.isNotEmpty(textfilterTag)) {
                        DimensionFetchScope scope = SerializationUtils.fromJsonString(textfilterTag, DimensionFetchScope.class);
                        // The dimension number comes from the entry, not from the JSON, and it is
                        // the value that generatorFilters groups by.
                        scope.setDimNumber(dimNumber);
                        this.fetchScopes.add(scope);
                    }
                }
            }
            //情景维度是必填的
            if (scenarios == null || scenarios.isEmpty()) {
                // The message is loaded as a localized resource and then formatted with the data
                // source number.
                throw new KDBizException(String.format(ResManager.loadKDString("请输入数据源（%s）的情景维度取数范围。", "BcmDataSource_0", "macc-faf-business", new Object[0]), this.getDynamic().getString("number")));
            }
        }
    }

    public String getModelNum() {
        // A query that returns no row throws and leaves modelNum null, so the next call reparses
        // the settings and queries again.
        if (this.modelNum == null) {
            Map<String, Object> settingMap = this.getParamsSettingMap();
            Object sytemPkvalue = settingMap.get("system");
            QFilter qFilter = new QFilter("id", "=", sytemPkvalue);
            // Asks for at most one bcm_model row whose id equals the "system" setting.
            try (DataSet dataSet = ORM.create().queryDataSet("BcmDataSource_orm", "bcm_model", "number", qFilter.toArray(), null, 1)) {
                Iterator<Row> iterator = dataSet.iterator();
                if (iterator.hasNext()) {
                    this.modelNum = iterator.next().getString("number");
                    return this.modelNum;
                }
            }
            throw new KDBizException("BcmDataSource not find modelNum");
        }
        return this.modelNum;
    }

    /**
     * 关联同步系统
     */
    public Object getImportSystemId() {
        // Reparses the setting JSON on every call, and throws if paramsrc_tag is empty.
        Map<String, Object> settingMap = this.getParamsSettingMap();
        return settingMap.get("system");
    }

    /*维度数据都是 bcm_dimension.number*/
    public List<String> getAllSourceDimensions() {
        // Lists only enabled dimensions of the model identified by the system id, in the order the
        // query returns them.
        QFilter qfilter = new QFilter("model", "=", this.getImportSystemId()).and("enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.datasource.bcm", "bcm_dimension", "number", qfilter.toArray(), null)) {
            List<String> list = new ArrayList<>(10);
            for (Row row : dataSet) {
                list.add(row.getString("number"));
            }
            return list;
        }
    }

    //--------------- 取数范围 -----------------------

    public List<String> getScenarioMembers() {
        // Returns member numbers only; scenarios is filled by init only when synctype is set.
        return this.scenarios.stream().map(MemberScope::getNumber).collect(Collectors.toList());
    }

    public List<BcmApiFilter> getFilters() {
        // Built on the first call, and the same list is returned afterwards.
        if (this.filters == null) {
            this.generatorFilters();
        }
        return this.filters;
    }

    private void generatorFilters() {
        Map<String, BcmApiFilter> filterMap = new HashMap<>();
        for (DimensionFetchScope fetchScope : fetchScopes) {
            String dimNumber = fetchScope.getDimNumber();
            List<MemberScope> members = fetchScope.getMembers();
            for (MemberScope member : members) {
                String scope = member.getScope();
                String number = member.getNumber();

                // Members are grouped by dimension and scope: for dimension D with members A and B
                // of scope S and C of scope T, the keys are D_S with values [A, B] and D_T with
                // [C].
                String key = dimNumber + "_" + scope;
                BcmApiFilter filter = filterMap.get(key);
                if (filter == null) {
                    BcmApiFilter newFilter = new BcmApiFilter(dimNumber, scope);
                    newFilter.getVal().add(number);
                    filterMap.put(key, newFilter);
                } else {
                    filter.getVal().add(number);
                }
            }
        }
        // HashMap values have no defined order, so the filter order can differ from the entry
        // order.
        this.filters = new ArrayList<>(filterMap.values());
    }

    //--------------- 同步获取数据时的参数 -----------------------

    private Map<String, Object> getParamsSettingMap() {
        // The setting is JSON stored on the record; an empty value is rejected before parsing.
        String setting = this.getDynamic().getString("paramsrc_tag");
        if (ObjectUtils.isEmpty(setting)) {
            throw new KDBizException("datasource setting params is empty.");
        }
        return SerializationUtils.fromJsonString(setting, Map.class);
    }


    @Override
    public String getEntityNumber() {
      // The source is identified by the BCM code of the service enum rather than by a form entity
      // number.
      return OlapFromServiceEnum.BCM.getCode();
    }
}
