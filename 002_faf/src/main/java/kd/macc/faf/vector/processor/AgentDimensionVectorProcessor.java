/*
 * Registers a dimension's vector repository with the vector service and answers the two callbacks
 * the service makes afterwards. createSchema builds the repository request, including a callback
 * descriptor naming this module's dataState and searchCallbackData methods. It then stores the
 * returned schema number, the repository id and status "A" on the dimension config. searchCallback
 * turns incoming member ids into rows of text under fieldKey0/fieldKey1 and schedules removal of
 * ids that no longer have a record. dataStateCallback collects success and failure ids on the sync
 * log, found through the config's relevance value, using the callback count as an optimistic-lock
 * version, and sets final statuses once enough distinct ids have reported.
 */
package kd.macc.faf.vector.processor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.vector.VectorSchemaHelper;
import kd.macc.faf.vector.dto.CreateSchemaResult;

/**
 * The config row links the three flows: the vectorid written by createSchema is the key both
 * callbacks use to find faf_dim_vector_config.
 */
public class AgentDimensionVectorProcessor extends AbstractVectorProcessor {

    private static final Log log = LogFactory.getLog(AgentDimensionVectorProcessor.class);

    /**
     * Only a KDBizException, such as the missing vector model, reaches the caller; any other
     * failure is logged and an empty result is returned, and the config is saved only when the
     * service returns a non-empty schema number.
     */
    @Override
    public CreateSchemaResult createSchema(DynamicObject dimensionDy) {
        CreateSchemaResult result = new CreateSchemaResult();
        String repoName = "";
        try {
            long repoId = DB.genGlobalLongId();
            repoName = dimensionDy.getString("fieldproperty");
            String fieldNumber = dimensionDy.getString("fieldnumber");
            // The random six-character prefix makes repository numbers differ between
            // registrations of the same field number.
            String repoNumber = UUID.randomUUID().toString().substring(0, 6) + "_" + fieldNumber;

            // A field number containing bos_org gets two vector fields, matching the fieldKey0
            // name and fieldKey1 short name that searchAgentDimension returns for organisations.
            int fieldCount = 1;
            if(fieldNumber.contains("bos_org")){
                fieldCount = 2;
            }

            // The descriptor tells the vector service which microservice methods to call back;
            // both entries point at DimensionVectorCallbackService in the macc cloud, faf app.
            JSONObject mserviceCallBack = new JSONObject();

            JSONObject dataStateCallback = new JSONObject();
            dataStateCallback.put("cloudId", "macc");
            dataStateCallback.put("appId", "faf");
            dataStateCallback.put("serviceName", "DimensionVectorCallbackService");
            dataStateCallback.put("methodName", "dataState");

            JSONObject searchCallBack = new JSONObject();
            searchCallBack.put("cloudId", "macc");
            searchCallBack.put("appId", "faf");
            searchCallBack.put("serviceName", "DimensionVectorCallbackService");
            searchCallBack.put("methodName", "searchCallbackData");


            mserviceCallBack.put("dataStateCallback", dataStateCallback);
            mserviceCallBack.put("searchCallBack", searchCallBack);

            Map<String, Object> param = new HashMap<>(8);
            param.put("fields", createFields(fieldCount));
            param.put("repoId", repoId);
            // substring cuts any value of 30 or more characters to 29, so the repository name and
            // number sent never exceed 29 characters.
            param.put("repoName", substring(repoName, 30));
            param.put("repoNumber", substring(repoNumber, 30));
            param.put("repoType", "table");
            param.put("external", true);
            // 从公共设置里面获取下向量模型的信息
            AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), OrgUnitServiceHelper.getRootOrgId());
            Object vectormodel = SystemParamServiceHelper.loadAppParameterFromCache(appParams, "vectormodel");
            // Without a model no request is sent; this exception passes through the KDBizException
            // handler below and reaches the caller.
            if (Objects.isNull(vectormodel)) {
                throw new KDBizException(ResManager.loadKDString("未配置向量模型，需要先配置向量模型再进行同步向量库操作。路径：公共设置>应用>管理会计云>智能经营分析>向量模型。",
                        "AgentIndexVectorProcessor_1", "macc-faf-business"));
            }
            param.put("vectorModel", vectormodel);
            param.put("mserviceCallBack", mserviceCallBack.toJSONString());
            String schemaNumber = VectorSchemaHelper.createSchemaVector(param);
            if (StringUtils.isNotEmpty(schemaNumber)) {
                result.setSchemaNumber(schemaNumber);
                result.setRepoId(repoId);
                // The repository id is written as vectorid so later callbacks carrying repoId can
                // find this config.
                dimensionDy.set("vectorid", repoId);
                dimensionDy.set("vectorstatus", "A");
                dimensionDy.set("schemanumber", schemaNumber);
                SaveServiceHelper.update(dimensionDy);
            }
        } catch (KDBizException e) {
            // Logged and rethrown so the caller sees the configuration message.
            log.error("createSchema error: {}", repoName, e);
            throw e;
        } catch (Exception e) {
            // Other failures are only logged; the caller receives a result whose schema number and
            // repository id were never set.
            log.error("createSchema error: {}", repoName, e);
        }
        return result;
    }

    /**
     * Performs no work and always returns true.
     */
    @Override
    public boolean synData(DynamicObject[] dataDys, Map<String, Object> synParam) {
        return true;
    }

    /**
     * Returns without writing when data is empty, repoId or knoDataIds is missing, no config has
     * that vectorid, or its relevance is empty. Only the exact status "success" counts as success;
     * any other value, including none, is recorded as failure.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void dataStateCallback(String data) {
        log.info("dimDataStateCallback params: {}", data);
        if (StringUtils.isEmpty(data)) {
            return;
        }
        JSONObject params = JSONObject.parseObject(data);
        Long repoId = params.getLong("repoId");
        if (Objects.isNull(repoId)) {
            return;
        }
        QFilter vectoridQFilter = new QFilter("vectorid", "=", repoId);
        DynamicObject dimension = QueryServiceHelper.queryOne("faf_dim_vector_config", "id,relevance",
                vectoridQFilter.toArray());
        if (Objects.isNull(dimension)) {
            return;
        }
        long dimId = dimension.getLong("id");
        String relevance = dimension.getString("relevance");
        if (StringUtils.isEmpty(relevance)) {
            return;
        }
        String status = params.getString("status");
        Object knoDataIds = params.get("knoDataIds");
        if (Objects.isNull(knoDataIds)) {
            return;
        }
        // The cast assumes the JSON value is an array; elements are compared as strings later, so
        // the number 5 and the string "5" match.
        List<Object> dataIds = (List<Object>) knoDataIds;


        log.info("dimDataStateCallback repoId = {} , dataIds size = {} ", repoId, dataIds.size());

        // 乐观锁更新：回调数量被并发修改时重新读取日志后重试
        while (true) {
            // Each pass re-reads the log so a retry sees the tags and callbacknum written by a
            // concurrent callback.
            QFilter relevanceQFilter = new QFilter("relevance", "=", relevance);
            DynamicObject logdy = QueryServiceHelper.queryOne("faf_dim_vector_synlog",
                    "id,callbacknum,synnum,billsuccess_tag,billfail_tag", relevanceQFilter.toArray());
            long logId = logdy.getLong("id");
            String billsuccess_tag = logdy.getString("billsuccess_tag");
            String billfail_tag = logdy.getString("billfail_tag");
            // callbacknum is the version checked by the conditional updates below; it holds the
            // count of distinct ids recorded so far.
            int oldCallbackNum = logdy.getInt("callbacknum");
            Set<String> success = new HashSet<>(0);
            if (StringUtils.isNotEmpty(billsuccess_tag)) {
                String[] split = billsuccess_tag.split(",");
                success.addAll(Arrays.asList(split));
            }
            Set<String> fail = new HashSet<>(0);
            if (StringUtils.isNotEmpty(billfail_tag)) {
                String[] split = billfail_tag.split(",");
                fail.addAll(Arrays.asList(split));
            }

            // Sets make repeated reports harmless: an id already recorded adds nothing to total.
            Set<String> current = dataIds.stream().map(Object::toString).collect(Collectors.toSet());

            int synNum = logdy.getInt("synnum");
            String logSynStatus = null;
            String dimSynStatus = null;
            Set<String> total = new HashSet<>(success);
            total.addAll(fail);
            total.addAll(current);
            // Completion is judged on distinct ids across both tags plus this batch. Example:
            // synnum 10, six ids in success, none in fail, and a success batch of four new ids
            // gives total 10, so log and dimension both become C; if two of the four were already
            // recorded, total is 8 and only the tags and callbacknum change.
            if (total.size() >= synNum) {
                // The outcome uses the sets as they stood before this batch: a success batch makes
                // the log D when earlier failures exist while the dimension stays C; a failed
                // batch makes both E only if nothing succeeded before, otherwise both D.
                if ("success".equals(status)) {
                    // 全部成功
                    if (fail.isEmpty()) {
                        logSynStatus = "C";
                        dimSynStatus = "C";
                        // 部分成功
                    } else {
                        logSynStatus = "D";
                        dimSynStatus = "C";
                    }
                } else {
                    // 全部失败
                    if (success.isEmpty()) {
                        logSynStatus = "E";
                        dimSynStatus = "E";
                        // 部分失败
                    } else {
                        logSynStatus = "D";
                        dimSynStatus = "D";
                    }
                }
            }
            // An id reported in both sets only triggers a warning; it stays in both tags, and
            // total still counts it once.
            if ("success".equals(status)) {
                Optional<String> duplicate = current.stream().filter(fail::contains).findFirst();
                if (duplicate.isPresent()) {
                    log.warn("dimension member id [" + duplicate.get() + "] duplicate in fail array");
                }
                success.addAll(current);
                billsuccess_tag = String.join(",", success);
            } else {
                Optional<String> duplicate = current.stream().filter(success::contains).findFirst();
                if (duplicate.isPresent()) {
                    log.warn("dimension member id [" + duplicate.get() + "] duplicate in success array");
                }
                fail.addAll(current);
                billfail_tag = String.join(",", fail);
            }

            // A new transaction keeps the config status and the log write together, so rolling
            // back after a lost update also undoes the config status change.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    DBRoute dbRoute = DBRoute.of("fias");
                    // Statuses are written only when completion was reached above; otherwise only
                    // the tag and the count change.
                    if (StringUtils.isNotEmpty(logSynStatus) && StringUtils.isNotEmpty(dimSynStatus)) {
                        DB.update(dbRoute, "update t_faf_dimvectorconfig set fsynstatus=? where fid=?",
                                new Object[] {dimSynStatus, dimId});

                        if ("success".equals(status)) {
                            // The condition on fcallbacknum makes the write touch no row if
                            // another callback changed the log since it was read; the transaction
                            // is then rolled back and the loop starts over with fresh data.
                            // callbacknum is set to total rather than incremented.
                            int updateCount = DB.update(dbRoute,
                                    "update t_faf_dimension_synlog set fsynstatus=?, fbillsuccess_tag=?, fcallbacknum=? where fid=? and fcallbacknum=?",
                                    new Object[] {logSynStatus, billsuccess_tag, total.size(), logId, oldCallbackNum});
                            if (updateCount != 1) {
                                txHandle.markRollback();
                                continue;
                            }
                            log.info("dimDataStateCallback end synstatus = {}, callbackSize = {}", logSynStatus, total.size());
                        } else {
                            int updateCount = DB.update(dbRoute,
                                    "update t_faf_dimension_synlog set fsynstatus=?, fbillfail_tag=?, fcallbacknum=? where fid=? and fcallbacknum=?",
                                    new Object[] {logSynStatus, billfail_tag, total.size(), logId, oldCallbackNum});
                            if (updateCount != 1) {
                                txHandle.markRollback();
                                continue;
                            }
                            log.info("dimDataStateCallback end synstatus = {}, callbackSize = {}", logSynStatus,
                                    total.size());
                        }
                    } else {
                        if ("success".equals(status)) {
                            int updateCount = DB.update(dbRoute,
                                    "update t_faf_dimension_synlog set fbillsuccess_tag=?, fcallbacknum=? where fid=? and fcallbacknum=?",
                                    new Object[] {billsuccess_tag, total.size(), logId, oldCallbackNum});
                            if (updateCount != 1) {
                                txHandle.markRollback();
                                continue;
                            }
                            log.info("dimDataStateCallback end callbackSize = {}", total.size());
                        } else {
                            int updateCount = DB.update(dbRoute,
                                    "update t_faf_dimension_synlog set fbillfail_tag=?, fcallbacknum=? where fid=? and fcallbacknum=?",
                                    new Object[] {billfail_tag, total.size(), logId, oldCallbackNum});
                            if (updateCount != 1) {
                                txHandle.markRollback();
                                continue;
                            }
                            log.info("dimDataStateCallback end callbackSize = {}", total.size());
                        }
                    }
                } catch (Throwable t) {
                    // Any error rolls back and propagates out of the loop; only a conditional
                    // update that changed no row, or more than one, causes a retry.
                    log.error("dimDataStateCallback failed", t);
                    txHandle.markRollback();
                    throw t;
                }
            }
            log.info("dimDataStateCallback end");
            // Reached only after a conditional update changed exactly one row.
            break;
        }
    }

    /**
     * Returns a JSON array of rows keyed id and fieldKey0, plus fieldKey1 and orgtype for
     * organisations and listed companies; empty input, a missing repoId or dataIds, or no config
     * with that vectorid gives an empty array.
     */
    @SuppressWarnings("unchecked")
    @Override
    public String searchCallback(String data) {
        log.info("dimSearchCallback params: {}", data);
        List<Object> emptyList = Collections.emptyList();
        if (StringUtils.isEmpty(data)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        JSONObject params = JSONObject.parseObject(data);
        Long repoId = params.getLong("repoId");
        Object dataIds = params.get("dataIds");
        if (Objects.isNull(repoId) || Objects.isNull(dataIds)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        List<Object> tmpDataIds = (List<Object>) dataIds;
        log.info("dimSearchCallback data id count is {}", tmpDataIds.size());
        // Ids are parsed as longs from their text, so a non-numeric id throws
        // NumberFormatException; duplicates collapse and are only logged.
        Set<Long> dimIdSet = tmpDataIds.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toSet());
        if (tmpDataIds.size() != dimIdSet.size()) {
            log.warn("dimSearchCallback data id duplicate, after remove duplicate count is {}", dimIdSet.size());
        }
        QFilter vectorQFilter = new QFilter("vectorid", "=", repoId);
        DynamicObject dimensionDy = QueryServiceHelper.queryOne("faf_dim_vector_config",
                "id,fieldnumber,fieldtype,schemanumber", vectorQFilter.toArray());
        if (Objects.isNull(dimensionDy)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        // Order matters: searchAgentDimension removes each id it finds from dimIdSet, so
        // processUnknownDimension sees only ids with no current record.
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        // 查询业务数据
        searchAgentDimension(dimIdSet, dataList, dimensionDy);
        // 未知的维度数据,删除向量
        processUnknownDimension(dimIdSet, dataList, dimensionDy);
        String searchResult = SerializationUtils.toJsonString(dataList);
        log.info("dimSearchCallback result: {}", searchResult);
        return searchResult;
    }

    /**
     * 查询业务维度数据更新到向量库中
     */
    private void searchAgentDimension(Set<Long> dimIdSet, List<Map<String, Object>> dataList,
            DynamicObject dimensionDy) {

        if (dimIdSet.isEmpty()) {
            return;
        }

        // fieldnumber is a comma-separated list: entity numbers for Basedata, otherwise
        // assistant-data group ids, which must parse as longs.
        String fieldNumberStr = dimensionDy.getString("fieldnumber");
        String fieldType = dimensionDy.getString("fieldtype");
        String[] fieldNumbers = fieldNumberStr.split(",");
        if ("Basedata".equals(fieldType)) {

            // One id filter serves every listed entity, so an id found in two of them yields a row
            // for each.
            QFilter qFilter = new QFilter("id", "in", dimIdSet);
            for (String entityNumber : fieldNumbers) {
                String field = "id,name";
                if ("bos_org".equals(entityNumber)) {
                    field = "id,name,simplename";
                } else if ("faf_listed_company".equals(entityNumber)) {
                    field = "id,name,shorter_name";
                }
                DynamicObjectCollection baseData = QueryServiceHelper.query(entityNumber, field, qFilter.toArray());
                for (DynamicObject dy : baseData) {

                    Long id = dy.getLong("id");
                    // dimIdSet is the caller's set and is changed in place; after both queries it
                    // holds only unmatched ids.
                    dimIdSet.remove(id);
                    String name = dy.getString("name");
                    Map<String, Object> map = new HashMap<>(8);
                    map.put("id", id);
                    // 绑定向量字段
                    map.put("fieldKey0", name);
                    // 组织专用字段(简称) 上市公司专用字段（简称）
                    if ("bos_org".equals(entityNumber)) {
                        map.put("fieldKey1", dy.getString("simplename"));
                        map.put("orgtype", "org");
                    } else if ("faf_listed_company".equals(entityNumber)) {
                        map.put("fieldKey1", dy.getString("shorter_name"));
                        map.put("orgtype", "company");
                    }

                    dataList.add(map);
                }
            }

        } else {
            // Restricting to the configured groups keeps members of other assistant-data groups
            // out even when their ids were requested, so those ids fall through as unknown.
            Set<Long> groups = new HashSet<>(8);
            for (String groupIdStr : fieldNumbers) {
                groups.add(Long.parseLong(groupIdStr));
            }
            QFilter qFilter = new QFilter("id", "in", dimIdSet);
            qFilter.and("group", "in", groups);

            DynamicObjectCollection bos_assistantdata_detail =
                    QueryServiceHelper.query("bos_assistantdata_detail", "id,name", qFilter.toArray());
            for (DynamicObject dy : bos_assistantdata_detail) {
                Long id = dy.getLong("id");
                dimIdSet.remove(id);
                String name = dy.getString("name");
                Map<String, Object> map = new HashMap<>(4);
                map.put("id", id);
                // 绑定向量字段
                map.put("fieldKey0", name);
                dataList.add(map);
            }
        }
    }

    /**
     * 处理已经删除的维度数据，删除向量库中的数据
     */
    private void processUnknownDimension(Set<Long> dimIdSet, List<Map<String, Object>> dataList,
            DynamicObject dimensionDy) {

        // Each leftover id is returned with an empty fieldKey0 and is also handed to the deletion
        // task for the config's schema.
        if (dimIdSet.isEmpty()) {
            return;
        }

        // 未知的映射数据, 映射参照已经删除需要在向量库中删除
        for (Long dimId : dimIdSet) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", dimId);
            // 绑定向量字段
            map.put("fieldKey0", "");
            dataList.add(map);
        }

        String schemaNumber = dimensionDy.getString("schemanumber");
        // The task gets its own list copied from dimIdSet, so later changes to the set do not
        // reach it.
        ThreadPools.executeOnce("deleteInvalidDimensionVector",
                new DeleteInvalidVectorDataTask(schemaNumber, new ArrayList<>(dimIdSet)));

    }

    /**
     * 截取字符串
     */
    private String substring(String str, int maxLength) {
        // Null or empty input and a limit below 1 return the input unchanged.
        if (StringUtils.isEmpty(str) || maxLength < 1) {
            return str;
        }
        // A string whose length equals or exceeds maxLength keeps maxLength - 1 characters: with
        // 30, a 35-character name becomes 29 characters, while a 29-character name is kept whole.
        if (str.length() >= maxLength) {
            return str.substring(0, maxLength - 1);
        }
        return str;
    }
}
