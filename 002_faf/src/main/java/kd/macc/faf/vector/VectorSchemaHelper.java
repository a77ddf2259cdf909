/*
 * Syncs master-data records into a schema of the "ai/gai" knowledge service, calling it through
 * DispatchServiceHelper.invokeBizService to create or delete schemas and to add or remove
 * knowledge rows in batches. execBatchAddKnowledge reads a dimension configuration object and
 * queries each configured entity for enabled rows, limited to rows modified after the last sync
 * time when one is set. It packs each row as name, optional short name and id, and sends the rows
 * in pages of the custom vector batch limit through batchAddKnowledge. The bos_org plus
 * faf_listed_company pair goes to execBatchAddKnowledgePreset instead, which handles first and
 * incremental syncs, including deleting knowledge for disabled records. Each run writes a
 * faf_dim_vector_synlog row holding the synced count; the thin service wrappers report failure by
 * return value, and the sync methods turn that into a KDBizException.
 */
package kd.macc.faf.vector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.helper.FAFCustomParamHelper;

public class VectorSchemaHelper {

    private static final Log log = LogFactory.getLog(VectorSchemaHelper.class);

    /**
     * Serializes the parameter map to JSON and asks the saveSchema service for a schema number.
     * Any exception, including a non-String result failing the cast, is logged and swallowed, so
     * callers get an empty string on failure and must test for it rather than catch.
     */
    public static String createSchemaVector(final Map<String, Object> param) {
        String schemaNumber = "";
        try {
            final String params = SerializationUtils.toJsonString(param);
            log.info("<cwzdfx>--createSchemaVector params {}", params);
            schemaNumber = (String)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiSKService", "saveSchema", new Object[] { params });
            log.info("<cwzdfx>--createSchemaVector result : {}", (Object)schemaNumber);
        }
        catch (Exception e) {
            log.error("<cwzdfx>--createSchemaVector error ", (Throwable)e);
        }
        return schemaNumber;
    }

    /**
     * Returns true whenever the service call throws nothing; the service's own return value is not
     * read, so true only means the call completed.
     */
    public static boolean delSchema(final String schemaNumber) {
        log.info("<cwzdfx>--delSchema params {}", (Object)schemaNumber);
        try {
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiSKService", "delSchema", new Object[] { schemaNumber });
            return true;
        }
        catch (Exception e) {
            log.error("<cwzdfx>--delSchema error", (Throwable)e);
            return false;
        }
    }

    /**
     * Sends one batch of rows to the batchAddKnowledge service. Rows built in this file line up
     * with fieldKeys by position, e.g. fieldKeys [fieldKey0, fieldKey1, id] with a row ["Org A",
     * "OA", 1001]. Serialization runs before the try, so a failure there propagates instead of
     * returning false; only the service call is turned into a false result.
     */
    public static boolean batchAddKnowledge(final String schemaNumber, final List<String> fieldKeys, final List<Object[]> data) {
        final Map<String, Object> paramsMap = new HashMap<String, Object>(3);
        paramsMap.put("data", data);
        paramsMap.put("fieldKeys", fieldKeys);
        paramsMap.put("schemaNumber", schemaNumber);
        final String params = SerializationUtils.toJsonString((Object)paramsMap);
        log.info("batchAddKnowledge params: {}", (Object)params);
        try {
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiSKDataService", "batchAddKnowledge", new Object[] { params });
            log.info("batchAddKnowledge end");
            return true;
        }
        catch (Exception e) {
            log.error("batchAddKnowledge error", (Throwable)e);
            return false;
        }
    }

    /**
     * Deletes knowledge rows by the ids that were sent in the "id" column. The service result
     * string is only logged, and true means no exception was thrown. As in batchAddKnowledge, JSON
     * serialization sits outside the try.
     */
    public static boolean batchDelKnowledge(final String schemaNumber, final List<Object> data) {
        final Map<String, Object> paramsMap = new HashMap<String, Object>(2);
        paramsMap.put("knoDataIds", data);
        paramsMap.put("schemaNumber", schemaNumber);
        final String params = SerializationUtils.toJsonString((Object)paramsMap);
        log.info("<cwzdfx>--batchDelKnowledge params {}", (Object)params);
        try {
            final String result = (String)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiSKDataService", "batchDeleteKnowledge", new Object[] { params });
            log.info("<cwzdfx>--batchDelKnowledge result {}", (Object)result);
            return true;
        }
        catch (Exception e) {
            log.error("<cwzdfx>--batchDelKnowledge error", (Throwable)e);
            return false;
        }
    }

    /**
     * Syncs one dimension configuration and returns "false" when its field numbers or schema
     * number are empty. It returns "true" after a sync or after the preset path. When nothing was
     * sent it returns the localized message keyed VectorSchemaHelper_1. Service failures surface
     * as exceptions, not as a return value.
     */
    public static String execBatchAddKnowledge(final DynamicObject dy, final String newRelevance) {
        log.info("execBatchAddKnowledge begin");
        final long dimensionId = dy.getLong("id");
        String fieldtype = dy.getString("fieldtype");
        String fieldnumbers = dy.getString("fieldnumber");
        final String schemaNumber = dy.getString("schemanumber");
        // The old relevance value locates the previous sync log before dy's relevance is
        // overwritten with newRelevance below; dy itself is not saved in this method.
        final String relevance = dy.getString("relevance");
        // A null syntime means a full sync; otherwise only rows with modifytime after syntime are
        // queried.
        final Date syntime = dy.getDate("syntime");
        if (!StringUtils.isEmpty((CharSequence)fieldnumbers) && !StringUtils.isEmpty((CharSequence)schemaNumber)) {
            final QFilter filter = new QFilter("relevance", "=", (Object)relevance);
            // Only the preset path reads this previous log, for its billfail_tag list of ids to
            // retry; it may be null.
            final DynamicObject oldLogDy = BusinessDataServiceHelper.loadSingle("faf_dim_vector_synlog", "id,relevance,synnum,billfail_tag", filter.toArray());
            // The new log row is saved after every page, so synnum reflects progress even if a
            // later page fails.
            final DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("faf_dim_vector_synlog");
            logDy.set("relevance", (Object)newRelevance);
            logDy.set("dimensionid", (Object)dimensionId);
            dy.set("relevance", (Object)newRelevance);
            final String[] split = fieldnumbers.split(",");
            // A substring test on the whole list, so when bos_org is one of several entities,
            // every entity's rows get a second column and are padded with "" below to keep the row
            // width equal to fieldKeys. For example, "bos_org,x" gives [fieldKey0, fieldKey1, id],
            // while "x" alone gives [fieldKey0, id].
            final boolean conOrg = fieldnumbers.contains("bos_org");
            final List<String> fieldKeys = new ArrayList<String>(3);
            fieldKeys.add("fieldKey0");
            if (conOrg) {
                fieldKeys.add("fieldKey1");
            }
            fieldKeys.add("id");
            final int vectorBatchLimit = FAFCustomParamHelper.getVectorBatchLimit();
            // Sorting in place makes "faf_listed_company,bos_org" match the preset string in
            // either order, and it also makes the loop below visit entities alphabetically.
            Arrays.sort(split);
            final String orderedFiledNumbers = String.join(",", split);
            // Only this exact pair takes the preset path, and "true" is returned whatever count
            // the preset sync reaches.
            if ("bos_org,faf_listed_company".equals(orderedFiledNumbers)) {
                execBatchAddKnowledgePreset(logDy, oldLogDy, schemaNumber, fieldKeys, syntime);
                return "true";
            }
            int size = 0;
            // Each entry is an entity number, or a numeric assistant-data group id when fieldtype
            // is Assistant.
            for (String fieldnumber : split) {
                try {
                    String field = "id,name,number,modifytime";
                    final QFilter qFilter = new QFilter("enable", "=", "1");
                    if (Objects.nonNull(syntime)) {
                        qFilter.and("modifytime", ">", (Object)syntime);
                    }
                    // For Assistant types the entry must parse as a long (a NumberFormatException
                    // is rethrown by the catch below). The loop variable is then replaced so the
                    // query and the bos_org checks use bos_assistantdata_detail.
                    if ("Assistant".equalsIgnoreCase(fieldtype)) {
                        qFilter.and("group", "=", (Object)Long.parseLong(fieldnumber));
                        fieldnumber = "bos_assistantdata_detail";
                    }
                    // Only org queries select simplename, which the row builder reads as the
                    // second column.
                    if ("bos_org".equals(fieldnumber)) {
                        field = field + ", simplename";
                    }
                    boolean flag = false;
                    try {
                        final DataSet dataSet = QueryServiceHelper.queryDataSet(String.valueOf(VectorSchemaHelper.class) + ".execBatchAddKnowledge", fieldnumber, field, qFilter.toArray(), (String)null);
                        try {
                            if (dataSet.isEmpty()) {
                                log.info("<cwzdfx>--execBatchAddKnowledge fieldnumber {} datas is null", (Object)fieldnumber);
                            }
                            else {
                                // page through the result set in batches of vectorBatchLimit
                                int max = 0;
                                // Each pass takes the window [max * limit, limit) from a fresh
                                // copy of the full result: with a limit of 500, pass 0 covers rows
                                // 0–499 and pass 1 covers 500–999. The loop stops after a page
                                // with fewer than limit rows. When the total is an exact multiple,
                                // the loop ends only after a zero-row page, which is still passed
                                // to batchAddKnowledge.
                                while (true) {
                                    int cnt = 0;
                                    List<Object[]> datas = new ArrayList<Object[]>(vectorBatchLimit);
                                    // Working on copies leaves the base dataSet available for the
                                    // next page; the finally blocks close each copy on every pass,
                                    // including the one that breaks.
                                    final DataSet copyDataSet = dataSet.copy();
                                    try {
                                        final DataSet limitDataSet = copyDataSet.limit(max * vectorBatchLimit, vectorBatchLimit);
                                        try {
                                            final DataSet groupByDataSet = limitDataSet.copy();
                                            try {
                                                for (final Row row : groupByDataSet) {
                                                    final List<Object> data = new ArrayList<Object>(3);
                                                    final long id = row.getLong("id");
                                                    final String name = row.getString("name");
                                                    data.add(name);
                                                    // An org with a non-empty simplename gets it as the
                                                    // second column. An org without one falls into the
                                                    // conOrg branch (conOrg is true whenever bos_org is
                                                    // listed) and gets "", and rows of other entities
                                                    // are padded the same way only when bos_org is in
                                                    // the list.
                                                    if ("bos_org".equals(fieldnumber) && StringUtils.isNotEmpty(row.getString("simplename"))) {
                                                        final String simplename = row.getString("simplename");
                                                        data.add(simplename);
                                                    }
                                                    else if (conOrg) {
                                                        data.add("");
                                                    }
                                                    data.add(id);
                                                    datas.add(data.toArray());
                                                    ++cnt;
                                                }
                                                log.info("<cwzdfx>--execBatchAddKnowledge datas {}", (Object)datas);
                                                // A false result becomes a KDBizException with the
                                                // message keyed VectorSchemaHelper_2. Pages already
                                                // sent are not undone, and the saved synnum still
                                                // counts them.
                                                flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                                                if (!flag) {
                                                    final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                                                    throw new KDBizException(errorMessage);
                                                }
                                                // size is cumulative across all entities, not per
                                                // entity.
                                                size += datas.size();
                                                logDy.set("synnum", (Object)size);
                                                SaveServiceHelper.save(new DynamicObject[] { logDy });
                                                if (cnt < vectorBatchLimit) {
                                                    break;
                                                }
                                                ++max;
                                            }
                                            finally {
                                                if (groupByDataSet != null) {
                                                    groupByDataSet.close();
                                                }
                                            }
                                        }
                                        finally {
                                            if (limitDataSet != null) {
                                                limitDataSet.close();
                                            }
                                        }
                                    }
                                    finally {
                                        if (copyDataSet != null) {
                                            copyDataSet.close();
                                        }
                                    }
                                }
                            }
                        }
                        finally {
                            if (dataSet != null) {
                                dataSet.close();
                            }
                        }
                    }
                    finally {
                        // Runs after each entity, whether it succeeded or failed.
                        Algo.closeAllDataSet();
                    }
                }
                catch (Exception e) {
                    log.error("<cwzdfx>--execBatchAddKnowledge error ", (Throwable)e);
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException)e;
                    }
                    throw new RuntimeException(e);
                }
            }
            // size stays 0 only when every query was empty; in that case no page was sent, and the
            // log row was never saved.
            if (size <= 0) {
                return ResManager.loadKDString("\u65e0\u6570\u636e\u53ef\u540c\u6b65\u3002", "VectorSchemaHelper_1", "macc-faf-business", new Object[0]);
            }
            // Repeats the last per-page save with the same total.
            logDy.set("synnum", (Object)size);
            SaveServiceHelper.save(new DynamicObject[] { logDy });
            log.info("execBatchAddKnowledge end");
            return "true";
        }
        else {
            return "false";
        }
    }

    /**
     * Syncs enabled orgs and listed companies into one schema, with each row as [name, short name,
     * id], which matches the three fieldKeys built because bos_org is present. Org ids and company
     * ids share the id column. A batch buffer (datas, cnt) is shared by every loop, so one batch
     * can mix orgs and companies; full batches are sent as they fill, and the remainder is sent at
     * the end.
     */
    private static void execBatchAddKnowledgePreset(final DynamicObject logDy, final DynamicObject oldLogDy, final String schemaNumber, final List<String> fieldKeys, final Date syntime) {
        boolean flag = false;
        int size = 0;
        try {
            final int vectorBatchLimit = FAFCustomParamHelper.getVectorBatchLimit();
            List<Object[]> datas = new ArrayList<Object[]>(vectorBatchLimit);
            int cnt = 0;
            final QFilter qFilter = new QFilter("enable", "=", "1");
            // Incremental mode needs both a last sync time and a previous log row; otherwise every
            // enabled record is sent as a first sync.
            if (!Objects.isNull(syntime) && !Objects.isNull(oldLogDy)) {
                log.info("execBatchAddKnowledgePreset increment execute");
                // billfail_tag holds comma-separated record ids to retry; each part must parse as
                // a long or the sync throws.
                final String billfail_tag = oldLogDy.getString("billfail_tag");
                final Set<Long> failIds = new HashSet<Long>(8);
                if (StringUtils.isNotEmpty(billfail_tag)) {
                    final String[] split = billfail_tag.split(",");
                    for (String sp : split) {
                        failIds.add(Long.parseLong(sp));
                    }
                }
                // The same id filter is used on both entities, so an id from the list is resent if
                // it matches an enabled org or an enabled listed company.
                final QFilter failFilter = new QFilter("enable", "=", "1");
                failFilter.and("id", "in", (Object)failIds);
                final DynamicObjectCollection failOrgColl = QueryServiceHelper.query("bos_org", "id,name,number,simplename,enable,modifytime", failFilter.toArray());
                for (final DynamicObject dy : failOrgColl) {
                    final long orgId = dy.getLong("id");
                    final String name = dy.getString("name");
                    final String simplename = dy.getString("simplename");
                    final List<Object> data = new ArrayList<Object>(3);
                    data.add(name);
                    if (StringUtils.isNotEmpty(simplename)) {
                        data.add(simplename);
                    }
                    else {
                        data.add("");
                    }
                    data.add(orgId);
                    datas.add(data.toArray());
                    ++cnt;
                    // Flush rule used by every loop here: once cnt reaches the limit, the batch is
                    // sent and a new buffer is started. With a limit of 100 and 250 rows, two
                    // batches of 100 go out in the loops and the last 50 are sent after the
                    // branches.
                    if (cnt >= vectorBatchLimit) {
                        flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                        if (flag) {
                            size += datas.size();
                            cnt = 0;
                            datas = new ArrayList<Object[]>(vectorBatchLimit);
                        }
                        else {
                            final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                            throw new KDBizException(errorMessage);
                        }
                    }
                }
                final DynamicObjectCollection failCom = QueryServiceHelper.query("faf_listed_company", "id,name,number,enable,modifytime,shorter_name", failFilter.toArray());
                for (final DynamicObject forDy : failCom) {
                    final List<Object> data = new ArrayList<Object>(3);
                    final String name = forDy.getString("name");
                    final String shorter_name = forDy.getString("shorter_name");
                    final long id = forDy.getLong("id");
                    data.add(name);
                    // Unlike org simplename, the company shorter_name is added as read, without
                    // padding empty values.
                    data.add(shorter_name);
                    data.add(id);
                    datas.add(data.toArray());
                    ++cnt;
                    if (cnt >= vectorBatchLimit) {
                        flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                        if (flag) {
                            size += datas.size();
                            cnt = 0;
                            datas = new ArrayList<Object[]>(vectorBatchLimit);
                        }
                        else {
                            final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                            throw new KDBizException(errorMessage);
                        }
                    }
                }
                // Orgs changed since the last sync are split by their enable flag: disabled ones
                // are deleted, and enabled ones are re-sent.
                final List<Object> forbiddenOrg = new ArrayList<Object>(8);
                final List<Object> enableOrg = new ArrayList<Object>(8);
                // filter1 has no enable condition, so orgs disabled since the last sync are also
                // found.
                final QFilter filter1 = new QFilter("modifytime", ">", (Object)syntime);
                final DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id,name,number,simplename,enable,modifytime", filter1.toArray());
                for (final DynamicObject dy : orgColl) {
                    final String enable = dy.getString("enable");
                    final long orgId = dy.getLong("id");
                    if ("0".equals(enable)) {
                        forbiddenOrg.add(orgId);
                    }
                    else {
                        enableOrg.add(orgId);
                        final String name = dy.getString("name");
                        final String simplename = dy.getString("simplename");
                        final List<Object> data = new ArrayList<Object>(3);
                        data.add(name);
                        // In this loop simplename is added without the empty check used in the
                        // other org loops.
                        data.add(simplename);
                        data.add(orgId);
                        datas.add(data.toArray());
                        ++cnt;
                        if (cnt >= vectorBatchLimit) {
                            flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                            if (flag) {
                                size += datas.size();
                                cnt = 0;
                                datas = new ArrayList<Object[]>(vectorBatchLimit);
                            }
                            else {
                                final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                                throw new KDBizException(errorMessage);
                            }
                        }
                    }
                }
                // For changed enabled orgs, the knowledge rows of enabled listed companies linked
                // to them (bosorg in enableOrg) are deleted by company id, so the org row stands
                // for them.
                if (enableOrg.size() > 0) {
                    final QFilter forbiddenOrgF = new QFilter("enable", "=", "1");
                    forbiddenOrgF.and("bosorg", "in", (Object)enableOrg);
                    final DynamicObjectCollection forbiddenOrgCom = QueryServiceHelper.query("faf_listed_company", "id,name,number,bosorg.id,bosorg.enable,bosorg.name,bosorg.simplename,enable,modifytime,shorter_name", forbiddenOrgF.toArray());
                    final List<Object> comIds = new ArrayList<Object>(8);
                    for (final DynamicObject forDy : forbiddenOrgCom) {
                        final long id = forDy.getLong("id");
                        comIds.add(id);
                    }
                    if (comIds.size() > 0) {
                        // The delete result is not checked here or in the other delete calls, so a
                        // failed delete does not stop the sync.
                        batchDelKnowledge(schemaNumber, comIds);
                    }
                }
                // Disabled orgs are deleted from the schema, and the enabled listed companies
                // linked to them are then re-added as their own rows.
                if (forbiddenOrg.size() > 0) {
                    batchDelKnowledge(schemaNumber, forbiddenOrg);
                    final QFilter forbiddenOrgF = new QFilter("enable", "=", "1");
                    forbiddenOrgF.and("bosorg", "in", (Object)forbiddenOrg);
                    final DynamicObjectCollection forbiddenOrgCom = QueryServiceHelper.query("faf_listed_company", "id,name,number,bosorg.id,bosorg.enable,bosorg.name,bosorg.simplename,enable,modifytime,shorter_name", forbiddenOrgF.toArray());
                    for (final DynamicObject forDy : forbiddenOrgCom) {
                        final List<Object> data = new ArrayList<Object>(3);
                        final String name = forDy.getString("name");
                        final String shorter_name = forDy.getString("shorter_name");
                        final long id = forDy.getLong("id");
                        data.add(name);
                        data.add(shorter_name);
                        data.add(id);
                        datas.add(data.toArray());
                        ++cnt;
                        if (cnt >= vectorBatchLimit) {
                            flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                            if (flag) {
                                size += datas.size();
                                cnt = 0;
                                datas = new ArrayList<Object[]>(vectorBatchLimit);
                            }
                            else {
                                final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                                throw new KDBizException(errorMessage);
                            }
                        }
                    }
                }
                // Listed companies changed since the last sync: disabled ones are queued for
                // deletion. Enabled ones linked to an org are added only when that org is
                // disabled, and are otherwise queued for deletion. Enabled ones with no linked org
                // (bosorg.id of 0) are added.
                final List<Object> forbiddenCom = new ArrayList<Object>(8);
                final DynamicObjectCollection companyColl = QueryServiceHelper.query("faf_listed_company", "id,name,number,bosorg.id,bosorg.enable,bosorg.name,bosorg.simplename,enable,modifytime,shorter_name", filter1.toArray());
                for (final DynamicObject comDy : companyColl) {
                    final String enable = comDy.getString("enable");
                    final long comId = comDy.getLong("id");
                    if ("0".equals(enable)) {
                        forbiddenCom.add(comId);
                    }
                    else {
                        final long orgIdInCom = comDy.getLong("bosorg.id");
                        final List<Object> data = new ArrayList<Object>(3);
                        final String name = comDy.getString("name");
                        final String shorter_name = comDy.getString("shorter_name");
                        if (orgIdInCom > 0L) {
                            final String orgEnable = comDy.getString("bosorg.enable");
                            if ("0".equals(orgEnable)) {
                                data.add(name);
                                data.add(shorter_name);
                                data.add(comId);
                                datas.add(data.toArray());
                                ++cnt;
                                if (cnt >= vectorBatchLimit) {
                                    flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                                    if (flag) {
                                        size += datas.size();
                                        cnt = 0;
                                        datas = new ArrayList<Object[]>(vectorBatchLimit);
                                    }
                                    else {
                                        final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                                        throw new KDBizException(errorMessage);
                                    }
                                }
                                continue;
                            }
                            else {
                                forbiddenCom.add(comId);
                            }
                        }
                        else {
                            data.add(name);
                            data.add(shorter_name);
                            data.add(comId);
                            datas.add(data.toArray());
                            ++cnt;
                            if (cnt >= vectorBatchLimit) {
                                flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                                if (flag) {
                                    size += datas.size();
                                    cnt = 0;
                                    datas = new ArrayList<Object[]>(vectorBatchLimit);
                                }
                                else {
                                    final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                                    throw new KDBizException(errorMessage);
                                }
                            }
                        }
                    }
                }
                // Deletions run after all changed companies are scanned; the rows queued above may
                // still be sitting in the buffer at this point.
                if (forbiddenCom.size() > 0) {
                    batchDelKnowledge(schemaNumber, forbiddenCom);
                }
            }
            else {
                // Full mode sends all enabled orgs first, then the enabled listed companies not
                // covered by them.
                log.info("execBatchAddKnowledgePreset first execute");
                final Set<Long> enableOrgIds = new HashSet<Long>(8);
                final DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id,name,number,simplename,enable,modifytime", qFilter.toArray());
                for (final DynamicObject dy : orgColl) {
                    final long orgId = dy.getLong("id");
                    // Skips an org id already sent, so it is added once.
                    if (enableOrgIds.contains(orgId)) {
                        continue;
                    }
                    enableOrgIds.add(orgId);
                    final String name = dy.getString("name");
                    final String simplename = dy.getString("simplename");
                    final List<Object> data = new ArrayList<Object>(3);
                    data.add(name);
                    if (StringUtils.isNotEmpty(simplename)) {
                        data.add(simplename);
                    }
                    else {
                        data.add("");
                    }
                    data.add(orgId);
                    datas.add(data.toArray());
                    ++cnt;
                    if (cnt >= vectorBatchLimit) {
                        flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                        if (flag) {
                            size += datas.size();
                            cnt = 0;
                            datas = new ArrayList<Object[]>(vectorBatchLimit);
                        }
                        else {
                            final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                            throw new KDBizException(errorMessage);
                        }
                    }
                }
                final DynamicObjectCollection companyColl = QueryServiceHelper.query("faf_listed_company", "id,name,number,bosorg.id,enable,modifytime,shorter_name", qFilter.toArray());
                for (final DynamicObject dy : companyColl) {
                    final long comId = dy.getLong("id");
                    final String name = dy.getString("name");
                    final String shorter_name = dy.getString("shorter_name");
                    final long bosId = dy.getLong("bosorg.id");
                    // A company whose linked org was sent as enabled is covered by that org row
                    // and is skipped. A company with no link has bosorg.id 0, which no collected
                    // org id matches here.
                    if (!enableOrgIds.contains(bosId)) {
                        // A company is also skipped when its own id equals an org id already sent,
                        // because both would share the same id value.
                        if (enableOrgIds.contains(comId)) {
                            continue;
                        }
                        final List<Object> data = new ArrayList<Object>(3);
                        data.add(name);
                        data.add(shorter_name);
                        data.add(comId);
                        datas.add(data.toArray());
                        ++cnt;
                        if (cnt >= vectorBatchLimit) {
                            flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                            if (flag) {
                                size += datas.size();
                                cnt = 0;
                                datas = new ArrayList<Object[]>(vectorBatchLimit);
                            }
                            else {
                                final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                                throw new KDBizException(errorMessage);
                            }
                        }
                    }
                }
            }
            // Sends whatever is left in the shared buffer from either mode; a failure here throws
            // like the in-loop flushes.
            if (datas.size() > 0) {
                flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                if (!flag) {
                    final String errorMessage = ResManager.loadKDString("\u540c\u6b65\u5411\u91cf\u5e93\u5931\u8d25\u3002", "VectorSchemaHelper_2", "macc-faf-business", new Object[0]);
                    throw new KDBizException(errorMessage);
                }
                size += datas.size();
            }
            // synnum counts rows sent, including retries and re-adds, but not deletions. The log
            // is saved once, at the end, unlike the per-page saves in execBatchAddKnowledge.
            logDy.set("synnum", (Object)size);
            SaveServiceHelper.save(new DynamicObject[] { logDy });
        }
        catch (Exception e) {
            // Logs and rethrows, wrapping checked exceptions, so the caller's "true" return is
            // reached only when the preset sync finished.
            log.error("<cwzdfx>--execBatchAddKnowledgePreset error ", (Throwable)e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException(e);
        }
        log.error("<cwzdfx>--execBatchAddKnowledgePreset end ");
    }
}
