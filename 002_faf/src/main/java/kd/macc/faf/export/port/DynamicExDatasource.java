/*
 * Checks the datasource configurations used by an analysis system's data-fetch schemas. On export,
 * loadData finds the datasource ids referenced by schemas whose model equals the primary key. It
 * then maps each datasource number to its type and entity, joined by "$". On import, parseImport
 * builds the same map from the current system and fails on the first number that is missing or
 * whose type and entity differ. Only after every entry matches does it hand the loaded records to
 * putDynamic.
 */
package kd.macc.faf.export.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExDatasource extends DynamicExImport {
    public DynamicExDatasource() {
    }

    public DynamicExDatasource(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        super(maps, pkvalue, false);
    }

    @Override
    public String getKey() {
        return "datasource:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("数据源", "DynamicExDatasource_0", "macc-faf-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "pa_datasourceconfig";
    }

    @Override
    protected String getSelect() {
        return "id,number,name,datasource_type,entity_number";
    }

    @Override
    public QFilter getQFilter() {
        return null;
    }

    @Override
    public Object loadData() {
        // Step one collects the datasource column of every pa_syncdataschema row whose model is
        // this handler's primary key; an id repeats when several schemas share a datasource.
        QFilter qFilter = new QFilter("model", QCP.equals, this.getPkvalue());
        List<Object> idList = new ArrayList<>(4);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAFDynamicExImport.load_syncschema", "pa_syncdataschema", "datasource", qFilter.toArray(), null, -1)) {
            for (Row row : dataSet) {
                idList.add(row.get(0));
            }
        }

        // Step two keys the result by number, so a later row with the same number overwrites an
        // earlier one. If entity_number reads as null, string concatenation yields a value such as
        // "A$null".
        Map<String, String> map = new HashMap<>();
        QFilter qfilter = new QFilter("id", QCP.in, idList);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAFDynamicExImport.load_datasource", this.getEntityName(), this.getSelectProperties(), qfilter.toArray(), null, -1)) {
            for (Row row : dataSet) {
                map.put(row.getString("number"), row.getString("datasource_type") + "$" + row.getString("entity_number"));
            }
        }

        return map;
    }

    @Override
    public void parseImport(String dynbase64) {
        // Expected to hold a map shaped like loadData's result: number to "type$entity".
        Map<String, String> map = SerializationUtils.deSerializeFromBase64(dynbase64);
        Map<String, String> mapCurr = new LinkedHashMap<>(map.size());
        Set<String> numberset = map.keySet();
        QFilter qfilter = new QFilter("number", QCP.in, numberset);
        // Only current-system datasources whose numbers appear in the import are loaded. Their
        // values use the entity's number, or an empty string when there is no entity, giving for
        // example "A$".
        DynamicObject[] dyns = BusinessDataServiceHelper.load(getEntityName(),
                getSelectProperties(), qfilter.toArray(), null);

        for (DynamicObject dyna : dyns) {
            String entity_number = dyna.getString("entity_number.number");
            mapCurr.put(dyna.getString("number"), dyna.getString("datasource_type") + "$" + ((entity_number == null) ? "" : entity_number));
        }
        logger.info("import datasource:" + map);
        logger.info("current sys datasource:" + mapCurr);
        Set<Map.Entry<String, String>> entries = map.entrySet();
        // Every entry is checked before any record is passed on, so one mismatch aborts the import
        // with nothing handed to putDynamic.
        for (Map.Entry<String, String> entry : entries) {
            if (!mapCurr.containsKey(entry.getKey())) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前系统中找不到该数据源（编号： %1$s ），请检查数据源配置。", "DynamicExDatasource_1", "macc-faf-business", new Object[0]), entry.getKey()));
            }
            // an entity-less datasource was exported as "type$null"
            String value = entry.getValue().endsWith("$null") ? entry.getValue().substring(0, entry.getValue().length() - 4) : entry.getValue();
            // Cutting the four characters of "null" turns "A$null" into "A$", which matches the
            // current-system form for a datasource without an entity; type and entity are then
            // compared as one string.
            if (!StringUtils.equals(value, mapCurr.get(entry.getKey()))) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据源（编号：%1$s ）中“实体类型”和“实体”与原系统不一致，请检查数据源配置。", "DynamicExDatasource_2", "macc-faf-business", new Object[0]), entry.getKey()));
            }
        }
        // Reached only when every imported number exists here with the same type and entity.
        for (DynamicObject dyna : dyns) {
            this.putDynamic(dyna);
        }
    }
}
