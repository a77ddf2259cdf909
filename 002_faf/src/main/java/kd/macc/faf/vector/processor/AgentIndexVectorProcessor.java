/*
 * Manages the vector store entries for financial indexes. createSchema registers a new vector
 * table with callback routing and records its number and id on the agent parameter record. synData
 * pushes index names and ids to that table in batches, adding fixed dimension and tag rows on a
 * fresh sync. The two callbacks handle the vector service's replies: dataStateCallback writes
 * per-index sync status, and searchCallback turns matched ids back into names. Ids that no longer
 * resolve are removed from the table in the background.
 */
package kd.macc.faf.vector.processor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.enums.IndexVectorEnum;
import kd.macc.faf.enums.TagVectorEnum;
import kd.macc.faf.helper.FAFCustomParamHelper;
import kd.macc.faf.vector.VectorSchemaHelper;
import kd.macc.faf.vector.dto.CreateSchemaResult;

/**
 * 智能经营分析-代理-指标
 */
public class AgentIndexVectorProcessor extends AbstractVectorProcessor {

    private static final Log log = LogFactory.getLog(AgentIndexVectorProcessor.class);

    /**
     * Values for the indexType field of search rows: "main" for an index or extra entry, "derive"
     * for an entry-row index, which also carries its main index id.
     */
    private static final String INDEX_TYPE_MAIN = "main";
    private static final String INDEX_TYPE_DERIVE = "derive";

    /**
     * Builds a uniquely named table with data-state and search callbacks and the configured vector
     * model. When the service returns a schema number, it stores the number and repo id on
     * agentParamDy and saves the record. Otherwise it returns a result with neither set.
     */
    public CreateSchemaResult createSchema(DynamicObject agentParamDy) {
        CreateSchemaResult result = new CreateSchemaResult();
        //向量表名称

        String repoName = "";
        try {
            long repoId = DB.genGlobalLongId();
            String repoNamePrefix = ResManager.loadKDString("财务指标_", "AgentIndexVectorProcessor_0", "macc-faf-business", new Object[0]);
            // The same six-character UUID prefix ends both the display name and the "index_" repo
            // number, so the two can be matched to each other.
            String repoSuffix = UUID.randomUUID().toString().substring(0, 6);
            repoName = repoNamePrefix + repoSuffix;
            String repoNumber = "index_" + repoSuffix;
            //回调函数构造
            JSONObject mserviceCallBack = new JSONObject();
            JSONObject dataStateCallback = new JSONObject();
            dataStateCallback.put("cloudId", "macc");
            dataStateCallback.put("appId", "faf");
            dataStateCallback.put("serviceName", "IndexVectorCallbackService");
            dataStateCallback.put("methodName", "indexDataState");

            JSONObject searchCallBack = new JSONObject();
            searchCallBack.put("cloudId", "macc");
            searchCallBack.put("appId", "faf");
            searchCallBack.put("serviceName", "IndexVectorCallbackService");
            searchCallBack.put("methodName", "searchIndexCallbackData");

            // Both callback descriptors go into one object, which is sent below as a JSON string
            // under mserviceCallBack.
            mserviceCallBack.put("dataStateCallback", dataStateCallback);
            mserviceCallBack.put("searchCallBack", searchCallBack);

            // 向量表创建
            Map<String, Object> param = new HashMap<>(8);
            param.put("fields", createFields(1));
            param.put("repoId", repoId);
            param.put("repoName", repoName);
            param.put("repoNumber", repoNumber);
            param.put("repoType", "table");
            param.put("external", true);

            // The vector model is read from the "iba" app's parameters at the root organisation,
            // not from this app.
            AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), OrgUnitServiceHelper.getRootOrgId());
            // 获取当前默认向量模型
            Object vectormodel = SystemParamServiceHelper.loadAppParameterFromCache(appParams, "vectormodel");
            if (Objects.isNull(vectormodel)) {
                throw new KDBizException(ResManager.loadKDString("未配置向量模型，需要先配置向量模型再进行同步向量库操作。路径：公共设置>应用>管理会计云>智能经营分析>向量模型。",
                        "AgentDimensionVectorProcessor_0", "macc-faf-business"));
            }

            param.put("vectorModel", vectormodel);
            param.put("mserviceCallBack", mserviceCallBack.toJSONString());
            String schemaNumber = VectorSchemaHelper.createSchemaVector(param);
            // 向量表编码
            if (StringUtils.isNotEmpty(schemaNumber)) {
                result.setSchemaNumber(schemaNumber);
                result.setRepoId(repoId);
                agentParamDy.set("indexvectornumber", schemaNumber);
                agentParamDy.set("indexvector", repoId);
                agentParamDy.set("vectorstatus", "A");
                agentParamDy.set("modifytime", new Date());
                SaveServiceHelper.update(agentParamDy);
            }
        } catch (KDBizException e) {
            log.error("createSchema error: {}", repoName, e);
            throw e;
        } catch (Exception e) {
            log.error("createSchema error: {}", repoName, e);
        }
        return result;
    }

    /**
     * Returns false if there is no agent parameter record or it has no schema number. It sends
     * rows of [name, id] for every index and each of its entry-row indexes. Each batch goes out
     * once the counter reaches the configured limit. The result is the outcome of the last batch
     * sent, and any exception is logged and turned into false.
     */
    @Override
    public boolean synData(DynamicObject[] dataDys, Map<String, Object> synParam) {

        int cnt = 0;
        boolean success = false;
        try {
            DynamicObject agentParamDy = getAgentParam();
            if (agentParamDy == null) {
                return false;
            }
            String schemaNumber = agentParamDy.getString("indexvectornumber");
            if (StringUtils.isEmpty(schemaNumber)) {
                return false;
            }

            //集合处理
            int vectorBatchLimit = FAFCustomParamHelper.getVectorBatchLimit();
            List<Object[]> dataList = new ArrayList<>(vectorBatchLimit);
            //是否已经存在向量 true说明是增量同步向量库  false说明全新同步
            boolean existRepo = true;
            // A missing synParam or key counts as an incremental sync. On a fresh sync,
            // addExtraIndex seeds the list with the fixed dimension and tag rows before any index
            // rows.
            if (synParam != null && synParam.containsKey("existRepo")) {
                existRepo = (boolean) synParam.get("existRepo");
            }
            //增加额外向量
            addExtraIndex(existRepo, dataList);

            // The order must match createSynRow, with the name in fieldKey0 and the id second.
            List<String> fieldKeys = Arrays.asList("fieldKey0", "id");

            for (DynamicObject dy : dataDys) {
                String name = dy.getString("name");
                long indexId = dy.getLong("id");
                dataList.add(createSynRow(name, indexId));
                cnt++;
                DynamicObjectCollection deriveIndexCol = dy.getDynamicObjectCollection("entryentity");
                //这里把拆分字段也放进去
                for (DynamicObject deriveIndexDy : deriveIndexCol) {
                    long deriveIndexId = deriveIndexDy.getLong("id");
                    String deriveindexname = deriveIndexDy.getString("deriveindexname");
                    dataList.add(createSynRow(deriveindexname, deriveIndexId));
                    cnt++;
                }
                // The limit is checked only after an index and all its entry rows are added, and
                // seeded extra rows are not counted. Example: with a limit of 100 and cnt at 98,
                // an index with 5 entry rows makes a batch of 104.
                if (cnt >= vectorBatchLimit) {
                    if (existRepo) {
                        //若为更新向量 删除已有向量值
                        deleteData(schemaNumber, dataList.stream().map(objects -> objects[1]).collect(Collectors.toList()));
                    }
                    //灌数
                    success = VectorSchemaHelper.batchAddKnowledge(schemaNumber, fieldKeys, dataList);
                    // One failed batch stops the sync, and earlier batches stay in the table.
                    if (!success) {
                        return false;
                    }
                    cnt = 0;
                    dataList = new ArrayList<>(vectorBatchLimit);
                }
            }
            // Sends what is left below the limit. If dataDys is empty and the sync is incremental,
            // nothing is sent and the method returns false.
            if (!dataList.isEmpty()) {
                if (existRepo) {
                    //若为更新向量 删除已有向量值
                    deleteData(schemaNumber, dataList.stream().map(objects -> objects[1]).collect(Collectors.toList()));
                }
                //灌数
                success = VectorSchemaHelper.batchAddKnowledge(schemaNumber, fieldKeys, dataList);
            }
            return success;
        } catch (Exception e) {
            log.error("syn index data error ", e);
            return false;
        }
    }

    /**
     * Expects JSON with repoId, status and knoDataIds. It returns without changes if the data is
     * empty, repoId is missing or no ids are given. It then sets synstatus on the faf_agentindex
     * records whose header id is in the list and saves them in one update.
     */
    @Override
    public void dataStateCallback(String data) {
        log.info("indexDataStateCallback params: {}", data);
        if (StringUtils.isEmpty(data)) {
            return;
        }
        JSONObject params = JSONObject.parseObject(data);
        Object repoId = params.get("repoId");
        if (Objects.isNull(repoId)) {
            return;
        }
        Object status = params.get("status");
        Object knoDataIds = params.get("knoDataIds");
        if (Objects.isNull(knoDataIds)) {
            return;
        }
        // fastjson returns a JSON array as a List, which allows this cast.
        List<Object> dataIds = (List<Object>) knoDataIds;
        String field = "id,synstatus,modifytime";
        QFilter qFilter = new QFilter("id", "in", dataIds);
        DynamicObject[] indexDys = BusinessDataServiceHelper.load("faf_agentindex", field, qFilter.toArray());
        Date date = new Date();
        for (DynamicObject dy : indexDys) {
            // 同步状态 C同步成功 D同步失败 除了success之外都视为失败
            String synstatus = "D";
            // One status applies to every id in the call, so a partial outcome cannot be recorded.
            if ("success".equals(status)) {
                synstatus = "C";
            }
            dy.set("synstatus", synstatus);
            dy.set("modifytime", date);
        }
        SaveServiceHelper.update(indexDys);
        log.info("indexDataStateCallback end");
    }

    /**
     * Expects JSON with repoId and dataIds and returns a JSON array of rows with id, fieldKey0 and
     * optional indexType and mainIndexId. It returns an empty array when either field or the whole
     * input is missing.
     */
    @Override
    public String searchCallback(String data) {
        log.info("indexSearchCallback params: {}", data);
        List<Object> emptyList = Collections.emptyList();
        if (StringUtils.isEmpty(data)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        JSONObject callbackResult = JSONObject.parseObject(data);
        Object repoId = callbackResult.get("repoId");
        Object dataIds = callbackResult.get("dataIds");
        if (Objects.isNull(repoId) || Objects.isNull(dataIds)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        List<Object> tmpDataIds = (List<Object>) dataIds;
        log.info("indexSearchCallback data id count is {}", tmpDataIds.size());
        // Ids may arrive as strings or numbers, so they go through toString. Example: ["5","5",9]
        // becomes {5, 9} and triggers the duplicate warning.
        Set<Long> indexIdSet = tmpDataIds.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toSet());
        if (tmpDataIds.size() != indexIdSet.size()) {
            log.warn("indexSearchCallback data id duplicate, after remove duplicate count is {}", indexIdSet.size());
        }
        //最终放入检索结果的集合
        List<Map<String,Object>> dataList = new ArrayList<>(8);
        //查询主指标
        searchAgentIndex(indexIdSet, dataList);
        //查询额外指标
        searchExtraIndex(indexIdSet, dataList);
        //处理剩余指标
        processUnknownIndex(indexIdSet, dataList);
        // Each of the three passes removes the ids it resolved, so their order decides ownership.
        // Real indexes are matched first, remaining ids up to 10003 are treated as extra entries,
        // and whatever is left is unknown.
        String searchResult = SerializationUtils.toJsonString(dataList);
        log.info("indexSearchCallback result: {}", searchResult);
        return searchResult;
    }



    /**
     * Resolves enabled faf_agentindex records by header or entry-row id and removes every id of
     * each loaded record from indexIdSet.
     */
    private void searchAgentIndex(Set<Long> indexIdSet, List<Map<String,Object>> dataList) {
        if (indexIdSet.isEmpty()) {
            return;
        }
        // Matching on entry-row ids also loads a header whose own id was not requested.
        QFilter idQFilter = new QFilter("id", QCP.in, indexIdSet).or("entryentity.id", QCP.in, indexIdSet);
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");

        // 非拆分字段 名称+Id
        // 拆分字段 名称 + 主指标Id + Id
        Map<Object, DynamicObject> indexDyMap = BusinessDataServiceHelper.loadFromCache("faf_agentindex",
                "id,name,entryentity,entryentity.deriveindexname", new QFilter[]{idQFilter, enableQFilter});
        for (DynamicObject indexDy : indexDyMap.values()) {
            Long indexId = indexDy.getLong("id");
            // A header loaded only through one of its entry rows adds no main row.
            if (indexIdSet.contains(indexId)) {
                String indexName = indexDy.getString("name");
                dataList.add(createSearchRow(indexId, indexName, INDEX_TYPE_MAIN, null));
            }
            indexIdSet.remove(indexId);
            DynamicObjectCollection deriveIndexCol = indexDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                Long deriveIndexId = deriveIndexDy.getLong("id");
                if (indexIdSet.contains(deriveIndexId)) {
                    String deriveIndexName = deriveIndexDy.getString("deriveindexname");
                    dataList.add(createSearchRow(deriveIndexId, deriveIndexName, INDEX_TYPE_DERIVE, indexId));
                }
                indexIdSet.remove(deriveIndexId);
            }
        }
    }

    /**
     * Claims ids up to 10003 as seeded dimension or tag entries and names them with
     * getExtraIndexName.
     */
    private void searchExtraIndex(Set<Long> indexIdSet, List<Map<String,Object>> dataList) {
        if (indexIdSet.isEmpty()) {
            return;
        }
        // Iterates over a copy, because removing from the set while iterating over it would throw
        // ConcurrentModificationException.
        List<Long> indexIdList = new ArrayList<>(indexIdSet);
        for (Long indexId : indexIdList) {
            if (indexId <= 10003L) {
                String indexName = getExtraIndexName(indexId);
                dataList.add(createSearchRow(indexId,indexName,INDEX_TYPE_MAIN,null));
                indexIdSet.remove(indexId);
            }
        }
    }

    // 剩余向量值集合 不为空 说明对应数据被删除 需要异步删除
    private void processUnknownIndex(Set<Long> indexIdSet,List<Map<String,Object>> dataList) {
        // Ids left over here matched neither an enabled index nor an extra entry. They are still
        // returned as placeholder rows with an empty name and no indexType, and their vectors are
        // deleted on a one-off background task. The task gets its own copy of the ids.
        if (indexIdSet.isEmpty()) {
            return;
        }
        // 这些指标数据已被删除，返回名称为空的占位数据
        for (Long indexId : indexIdSet) {
            dataList.add(createSearchRow(indexId, "", null, null));
        }

        // 删除已经被移除的向量值
        DynamicObject systemInfo = getAgentParam();
        // With no agent parameter record, the placeholders are still returned and no deletion is
        // scheduled.
        if (!Objects.isNull(systemInfo)) {
            String vectorSchemaNumber = systemInfo.getString("indexvectornumber");
            // 删除被删掉的向量值
            ThreadPools.executeOnce("deleteInvalidIndexVector",
                    new DeleteInvalidVectorDataTask(vectorSchemaNumber, new ArrayList<>(indexIdSet)));
        }

    }

    /**
     * Runs only when existRepo is false, so incremental syncs never resend these rows.
     */
    private void addExtraIndex(boolean existRepo, List<Object[]> dataList) {
        if (!existRepo) {
            // 维度枚举按顺序从1开始编号
            long indexId = 1;
            // Dimension rows take their 1-based position as id, so their order in DIMENSION_ENUMS
            // fixes their ids. Tag rows use each tag's own id.
            for (IndexVectorEnum indexVectorEnum : IndexVectorEnum.DIMENSION_ENUMS) {
                dataList.add(createSynRow(indexVectorEnum.getName(), indexId));
                indexId += 1;
            }
            for (TagVectorEnum tagVectorEnum : TagVectorEnum.TAG_ENUMS) {
                dataList.add(createSynRow(tagVectorEnum.getName(), tagVectorEnum.getId()));
            }
        }
    }

    /**
     * Builds one sync row whose slots line up with the fieldKeys list in synData.
     */
    private Object[] createSynRow(String name, long id) {
        return new Object[]{
                name,
                id
        };
    }

    // mainIndexId 可以为null
    private Map<String,Object> createSearchRow(Long id, String name, String indexType, Long mainIndexId) {
        // The name goes under fieldKey0, the same key used when syncing. Empty indexType and null
        // mainIndexId are left out of the row.
        Map<String,Object> map = new HashMap<>(8);

        map.put("id",id);
        map.put("fieldKey0",name);
        if (StringUtils.isNotEmpty(indexType)) {
            map.put("indexType", indexType);
        }
        if (mainIndexId != null) {
            map.put("mainIndexId", mainIndexId);
        }
        return map;
    }

    /**
     * Ids of 7 or less are looked up as IndexVectorEnum positions, which keeps Math.toIntExact in
     * range. Larger ids are looked up as TagVectorEnum ids.
     */
    private static String getExtraIndexName(Long id) {
        String name = "";
        if (id <= 7) {
            name = IndexVectorEnum.getName(Math.toIntExact(id));
        } else {
            name = TagVectorEnum.getName(id);
        }
        return name;
    }

    /**
     * Loads the single faf_agentparams record numbered "systeminfo". Callers treat null as
     * "nothing configured".
     */
    public static DynamicObject getAgentParam() {
        QFilter filter = new QFilter("number", QCP.equals, "systeminfo");
        return BusinessDataServiceHelper.loadSingle("faf_agentparams", filter.toArray());
    }
}
