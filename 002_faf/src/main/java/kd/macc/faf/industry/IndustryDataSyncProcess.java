/*
 * Builds or refreshes industry sync records for the period in fdate and saves them, with one
 * record per company, index and selected change type ("Q", "Y"). For each company, the run
 * resolves the industry id and lets initSyncDataMap create or reuse a record per index and type.
 * It then fills current_period, year_to_date, ending_balance, begin_balance and begin_of_year from
 * IndustryUtil query responses, and last_period and last_year_period from the earlier records
 * passed to the constructor. The per-company map from index number to a "Q"/"Y" record map is the
 * shared state every helper writes into. The records are then split into inserts and updates by id
 * and saved, and run writes the outcome to a distributed cache under taskId.
 */
package kd.macc.faf.industry;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 数据拉取同步线程
 **/
public class IndustryDataSyncProcess implements Runnable {
    private static final Log log = LogFactory.getLog(IndustryDataSyncProcess.class);
    /**
     * Selected change types. The code only tests for "Q" and "Y": each present value makes every
     * index get a record of that change type, and any other value is ignored.
     */
    private List<String> changeTypes;
    /**
     * Selected index groups. "1" takes the indexes passed in financialIndexs and splits them into
     * BS, PL and CF lists; "2" takes every faf_agentindex row loaded at run time.
     */
    private List<String> indexTypes;
    /**
     * Read as yyyyMMdd. The first four characters are parsed as the year and characters 4 to 8 are
     * matched against the quarter-end constants, so a string shorter than eight characters makes
     * substring throw.
     */
    private String fdate;
    private List<Long> industryIds;
    private DynamicObject currentPeriod;
    private DynamicObject lastPeriod;
    private DynamicObject lastYearPeriod;
    /**
     * Indexes whose number decides the statement they belong to, by containing BS, PL or CF. The
     * en_name of each is both its key in the per-company map and the field name looked up in query
     * responses.
     */
    private DynamicObject[] financialIndexs;
    /**
     * Existing "Q" records; initSyncDataMap reuses the first one with the same index number and
     * company id instead of creating a new record.
     */
    private DynamicObject[] syncSQDatas;
    /**
     * Existing "Y" records, matched the same way as syncSQDatas.
     */
    private DynamicObject[] syncYDatas;
    private DynamicObject[] companys;
    /**
     * Earlier records whose current_period is copied into last_year_period of the current "Q"
     * record for the same company number and index number; the three arrays below are used the
     * same way for "Y" and for last_period.
     */
    private DynamicObject[] lastYearQDatas;
    private DynamicObject[] lastQDatas;
    private DynamicObject[] lastYearYDatas;
    private DynamicObject[] lastYDatas;
    /**
     * Key under which run writes the outcome status in CACHE.
     */
    private String taskId;

    /**
     * Only stores references; nothing is checked here, so a null argument fails only when run
     * dereferences it.
     */
    public IndustryDataSyncProcess(List<String> changeTypes, List<String> indexTypes, String fdate, List<Long> industryIds,
                                   DynamicObject currentPeriod, DynamicObject lastPeriod, DynamicObject lastYearPeriod, DynamicObject[] financialIndexs, DynamicObject[] companys, String taskId,
                                   DynamicObject[] syncSQDatas, DynamicObject[] syncYDatas, DynamicObject[] lastYearQDatas,
                                   DynamicObject[] lastQDatas, DynamicObject[] lastYearYDatas, DynamicObject[] lastYDatas) {
        super();
        this.changeTypes = changeTypes;
        this.fdate = fdate;
        this.industryIds = industryIds;
        this.currentPeriod = currentPeriod;
        this.lastPeriod = lastPeriod;
        this.lastYearPeriod = lastYearPeriod;
        this.financialIndexs = financialIndexs;
        this.companys = companys;
        this.indexTypes = indexTypes;
        this.taskId = taskId;
        this.syncSQDatas = syncSQDatas;
        this.syncYDatas = syncYDatas;
        this.lastYearQDatas = lastYearQDatas;
        this.lastQDatas = lastQDatas;
        this.lastYearYDatas = lastYearYDatas;
        this.lastYDatas = lastYDatas;
    }

    @Override
    public void run() {
        // Any exception from the sync is caught here. Its message is logged and "error" is written
        // instead of "finished", and the finally clause then removes the taskId entry on both
        // paths.
        try {
            // The log joins company names with a full-width comma, matching the other list logs in
            // this class.
            log.info("IndustryDataSyncProcess run period: {} companys: {}", currentPeriod.getString("name"), Arrays.stream(companys).map(v -> v.getString("name")).collect(Collectors.joining("，")));
            syncDataByCompany();
            CACHE.put(taskId, "finished");

        } catch (Exception e) {
            log.error("IndustryDataSyncProcess runtime data error :{} {}", e.getMessage(), e.getStackTrace());
            CACHE.put(taskId, "error");
        } finally {
            CACHE.remove(taskId);
        }
    }

    /**
     * Distributed cache shared by all instances; run writes a status string under taskId.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * Month-day suffixes of fdate that mark quarter ends. The begin_balance of a "Q" record is
     * read at the end of the quarter before the one that fdate ends.
     */
    private static final String QUARTER_1_DATE = "0331";
    private static final String QUARTER_2_DATE = "0630";
    private static final String QUARTER_3_DATE = "0930";
    private static final String QUARTER_4_DATE = "1231";

    /**
     * Does the whole sync in one pass. It selects the indexes, builds and fills one record map per
     * company, then collects every record and saves new ones in chunks and existing ones in one
     * update. Fills run in a fixed order because some helpers write the same field on both types
     * and a later write wins.
     */
    private void syncDataByCompany() {
        // Used only for logging. Collectors.toMap throws IllegalStateException if two companies
        // share an id, which aborts the run before anything is saved.
        Map<Long, String> companyMap = Arrays.stream(companys).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("number")));
        log.info("取数日志 上市公司集合：" + companyMap);
        log.info("取数日志 变动类型：" + changeTypes);

        QFilter industryQFilter;
        // A null or empty industryIds selects every industry through the is not null filter.
        if (null != industryIds && industryIds.size() != 0) {
            industryQFilter = new QFilter("id", "in", industryIds);
        } else {
            industryQFilter = new QFilter("id", "is not null", null);
        }
        DynamicObject[] industry = BusinessDataServiceHelper.load("faf_sywg_industry", "id,number,name", industryQFilter.toArray());
        // Maps industry number to id; two industries with the same number make toMap throw.
        Map<String, Long> industryMap = Arrays.stream(industry).collect(Collectors.toMap(v -> v.getString("number"), v -> v.getLong("id")));

        List<DynamicObject> bsIndexs = new ArrayList<>(8);
        List<DynamicObject> plIndexs = new ArrayList<>(8);
        List<DynamicObject> cfIndexs = new ArrayList<>(8);
        List<DynamicObject> findexs = new ArrayList<>(8);
        // An index whose number contains more than one of BS, PL or CF lands in each matching
        // list. One with none of them is still initialized and saved, but no query helper fills
        // it; only last_period and last_year_period can be copied into it.
        if (indexTypes.contains("1")) {
            bsIndexs = Arrays.stream(financialIndexs).filter(v -> v.getString("number").contains("BS")).collect(Collectors.toList());
            log.info("资产负债表指标行业指标清单{}", bsIndexs.stream().map(v -> v.getString("en_name")).collect(Collectors.joining("，")));
            plIndexs = Arrays.stream(financialIndexs).filter(v -> v.getString("number").contains("PL")).collect(Collectors.toList());
            log.info("利润表指标行业指标清单{}", plIndexs.stream().map(v -> v.getString("en_name")).collect(Collectors.joining("，")));
            cfIndexs = Arrays.stream(financialIndexs).filter(v -> v.getString("number").contains("CF")).collect(Collectors.toList());
            log.info("现金流量表指标行业指标清单{}", cfIndexs.stream().map(v -> v.getString("en_name")).collect(Collectors.joining("，")));
        }
        if (indexTypes.contains("2")) {
            // The is not null filter on id loads every agent index, with datatype deciding the
            // percent formatting later.
            findexs = Arrays.stream(BusinessDataServiceHelper.load("faf_agentindex", "id,name,number,datatype", new QFilter("id", "is not null", null).toArray())).collect(Collectors.toList());
            log.info("财务指标行业指标清单{}", findexs.stream().map(v -> v.getString("number")).collect(Collectors.joining("，")));
        }
        // findexs stays empty unless "2" is selected, so this adds nothing to indexNumbers in that
        // case.
        List<String> findexNumbers = findexs.stream().map(v -> v.getString("number")).collect(Collectors.toList());
        // Holds exactly the keys that initSyncDataMap puts into each company's map. The save loop
        // relies on this when it reads value.get(indexNumber) without a null check.
        List<String> indexNumbers = new ArrayList<>(8);
        if (indexTypes.contains("1")) {
            indexNumbers.addAll(Arrays.stream(financialIndexs).map(v -> v.getString("en_name")).collect(Collectors.toList()));
        }
        indexNumbers.addAll(findexNumbers);
        // Keyed by company number, so a later company with the same number replaces the earlier
        // one's records before saving.
        Map<String, Map<String, Map<String, DynamicObject>>> industryDataMap = Maps.newHashMapWithExpectedSize(companys.length);
        Map<String, Map<String, DynamicObject>> syncIndexMap = null;
        for (DynamicObject company : companys) {
            // A new map per company, so the fills below never reach another company's records.
            syncIndexMap = Maps.newHashMapWithExpectedSize(indexNumbers.size());
            String number = company.getString("number");
            String industry_number = company.getString("industry_number");
            // Falls back to a single lookup by number when the company's industry was not among
            // those loaded, for example when industryIds narrowed the load. A company whose
            // industry cannot be found is skipped and nothing is saved for it.
            Long industryId = industryMap.get(industry_number);
            if (null == industryId) {
                DynamicObject industryObj = BusinessDataServiceHelper.loadSingle("faf_sywg_industry", "id", new QFilter("number", "=", industry_number).toArray());
                if (null == industryObj) {
                    log.info("未找到行业记录 公司编码{} 行业编码{}", number, industry_number);
                    continue;
                }
                industryId = industryObj.getLong("id");
            }
            if (indexTypes.contains("1")) {
                for (DynamicObject indexn : financialIndexs) {
                    initSyncDataMap(currentPeriod, company, industryId, syncIndexMap, indexn.getString("name"), indexn.getString("en_name"), syncSQDatas, syncYDatas);
                }
            }
            if (indexTypes.contains("2")) {
                for (DynamicObject indexn : findexs) {
                    initSyncDataMap(currentPeriod, company, industryId, syncIndexMap, indexn.getString("name"), indexn.getString("number"), syncSQDatas, syncYDatas);
                }
            }
            log.info("DAAS数据同步 初始化数据结束");
            // For "Q", PL and CF values come from the separate quarterly queries, and agent-index
            // values come from indexQuery with type "Q". indexQuery is called even when findexs is
            // empty, but its result is only used when findexs is non-empty.
            if (changeTypes.contains("Q")) {
                fetchSQCurrentPeriod(fdate, plIndexs, cfIndexs, number, syncIndexMap);
                JSONObject indexSqQuery = IndustryUtil.indexQuery(company.getString("number"), "Q", fdate, 0, 50);
                if (!findexs.isEmpty() && null != indexSqQuery.getJSONArray("data")) {
                    // Because && binds tighter than ||, a row is kept when its thscode is
                    // non-empty and equals the company number, or its stock_code is non-empty and
                    // equals it.
                    List<JSONObject> jsonObjects = indexSqQuery.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
                    if (!jsonObjects.isEmpty()) {
                        // When several rows match, a later row overwrites values set by an earlier
                        // one. An index missing from a row keeps the earlier value.
                        for (JSONObject indexData : jsonObjects) {
                            for (DynamicObject findex : findexs) {
                                String indexNumber = findex.getString("number");
                                String datatype = StringUtils.isBlank(findex.getString("datatype")) ? "" : findex.getString("datatype");
                                if (indexData.containsKey(indexNumber) && null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Q")) {
                                    String value = indexData.getString(indexNumber);
                                    // For a datatype of "percent", a raw "0.1234" becomes
                                    // "12.3400%". Other datatypes, including a blank one, store
                                    // the string unchanged.
                                    String currentPeriodValue = datatype.equals("percent") ? toPercentValue(value) : value;
                                    DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Q");
                                    dynamicObject.set("current_period", currentPeriodValue);
                                }
                            }
                        }
                    }
                }
            }
            // Same steps as the "Q" block, but they write current_period of the "Y" records, and
            // agent indexes are queried with type "Y".
            if (changeTypes.contains("Y")) {
                fetchYCurrentPeriod(fdate, plIndexs, cfIndexs, number, syncIndexMap);
                JSONObject indexQuery = IndustryUtil.indexQuery(company.getString("number"), "Y", fdate, 0, 50);
                if (!findexs.isEmpty() && null != indexQuery.getJSONArray("data")) {
                    List<JSONObject> jsonObjects = indexQuery.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
                    if (!jsonObjects.isEmpty()) {
                        for (JSONObject indexData : jsonObjects) {
                            for (DynamicObject findex : findexs) {
                                String indexNumber = findex.getString("number");
                                String datatype = StringUtils.isBlank(findex.getString("datatype")) ? "" : findex.getString("datatype");
                                if (indexData.containsKey(indexNumber) && null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Y")) {
                                    String value = indexData.getString(indexNumber);
                                    String currentPeriodValue = datatype.equals("percent") ? toPercentValue(value) : value;
                                    DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Y");
                                    dynamicObject.set("current_period", currentPeriodValue);
                                }
                            }
                        }
                    }
                }
            }
            log.info("本期数据拉取完成 公司编码{}", company.getString("number"));
            // Runs whatever the change types are. It writes year_to_date on both the "Q" and "Y"
            // record of each PL and CF index, using the same plQuery and cfQuery calls as
            // fetchYCurrentPeriod.
            fetchYearCurrentPeriod(fdate, plIndexs, cfIndexs, number, syncIndexMap);
            if (!bsIndexs.isEmpty()) {
                // ending_balance is read at fdate itself and written to both types.
                fetchBsData(fdate, bsIndexs, number, syncIndexMap, "ending_balance");
            }
            if (changeTypes.contains("Q")) {
                // For example, fdate "20230630" gives date "0630" and year 2023, so begin_balance
                // for "Q" is read at "20230331". For "20230331", the previous year's "20221231" is
                // used.
                String date = fdate.substring(4, 8);
                int year = Integer.parseInt(fdate.substring(0, 4));
                String endDate = "";
                switch (date) {
                    case QUARTER_1_DATE: {
                        endDate = (year - 1) + "1231";
                        break;
                    }
                    case QUARTER_2_DATE: {
                        endDate = year + "0331";
                        break;
                    }
                    case QUARTER_3_DATE: {
                        endDate = year + "0630";
                        break;
                    }
                    case QUARTER_4_DATE: {
                        endDate = year + "0930";
                        break;
                    }
                    // An fdate that is not a quarter end leaves endDate empty, and the "Q"
                    // begin_balance fetch is skipped.
                    default: {
                        break;
                    }
                }
                if (StringUtils.isNotEmpty(endDate) && !bsIndexs.isEmpty()) {
                    fetchBsData(endDate, bsIndexs, number, syncIndexMap, "begin_balance");
                }
            }
            if (changeTypes.contains("Y")) {
                int year = Integer.parseInt(fdate.substring(0, 4)) - 1;
                String endDate = year + "1231";
                if (!bsIndexs.isEmpty()) {
                    // The map below holds only the "Y" records, so this fetch cannot overwrite the
                    // previous-quarter begin_balance just set on the "Q" records. For fdate
                    // "20230630", "Q" begin_balance comes from 20230331 and "Y" begin_balance from
                    // 20221231. A null "Y" entry is ignored by fetchBsData.
                    Map<String, Map<String, DynamicObject>> yIndexMap = Maps.newHashMapWithExpectedSize(syncIndexMap.size());
                    syncIndexMap.forEach((k, v) -> {
                        Map<String, DynamicObject> yMap = new HashMap<>(2);
                        yMap.put("Y", v.get("Y"));
                        yIndexMap.put(k, yMap);
                    });
                    fetchBsData(endDate, bsIndexs, number, yIndexMap, "begin_balance");
                }
            }
            // begin_of_year is always the previous 31 December, written to both types; for
            // example, "20230930" gives "20221231".
            int year = Integer.parseInt(fdate.substring(0, 4)) - 1;
            String endDate = year + "1231";
            if (!bsIndexs.isEmpty()) {
                fetchBsData(endDate, bsIndexs, number, syncIndexMap, "begin_of_year");
            }
            // Keeps only earlier records of this company by listed_company number. toMap throws if
            // the company has two records with the same index_number, and only indexes in
            // indexNumbers are copied.
            if (changeTypes.contains("Q") && lastYearQDatas.length > 0) {
                List<DynamicObject> lastYearDatas = Arrays.stream(lastYearQDatas).filter(v -> v.getDynamicObject("listed_company").getString("number").equals(number)).collect(Collectors.toList());
                if (!lastYearDatas.isEmpty()) {
                    Map<String, DynamicObject> lastYearMap = lastYearDatas.stream().collect(Collectors.toMap(v -> v.getString("index_number"), v -> v));
                    for (String indexNumber : indexNumbers) {
                        DynamicObject value = lastYearMap.get(indexNumber);
                        if (null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Q") && null != value) {
                            DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Q");
                            dynamicObject.set("last_year_period", value.getString("current_period"));
                        }
                    }
                }
            }
            // Same copy for "Y" records, from lastYearYDatas into last_year_period.
            if (changeTypes.contains("Y") && lastYearYDatas.length > 0) {
                List<DynamicObject> lastYearDatas = Arrays.stream(lastYearYDatas).filter(v -> v.getDynamicObject("listed_company").getString("number").equals(number)).collect(Collectors.toList());
                if (lastYearDatas.size() > 0) {
                    Map<String, DynamicObject> lastYearMap = lastYearDatas.stream().collect(Collectors.toMap(v -> v.getString("index_number"), v -> v));
                    for (String indexNumber : indexNumbers) {
                        DynamicObject value = lastYearMap.get(indexNumber);
                        if (null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Y") && null != value) {
                            DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Y");
                            dynamicObject.set("last_year_period", value.getString("current_period"));
                        }
                    }
                }
            }
            // Copies current_period of the matching record in lastQDatas into last_period of the
            // "Q" record.
            if (changeTypes.contains("Q") && lastQDatas.length > 0) {
                List<DynamicObject> lastDatas = Arrays.stream(lastQDatas).filter(v -> v.getDynamicObject("listed_company").getString("number").equals(number)).collect(Collectors.toList());
                if (lastDatas.size() > 0) {
                    Map<String, DynamicObject> lastMap = lastDatas.stream().collect(Collectors.toMap(v -> v.getString("index_number"), v -> v));
                    for (String indexNumber : indexNumbers) {
                        DynamicObject value = lastMap.get(indexNumber);
                        if (null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Q") && null != value) {
                            DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Q");
                            dynamicObject.set("last_period", value.getString("current_period"));
                        }
                    }
                }
            }
            // Copies current_period of the matching record in lastYDatas into last_period of the
            // "Y" record.
            if (changeTypes.contains("Y") && lastYDatas.length > 0) {
                List<DynamicObject> lastYearDatas = Arrays.stream(lastYDatas).filter(v -> v.getDynamicObject("listed_company").getString("number").equals(number)).collect(Collectors.toList());
                if (lastYearDatas.size() > 0) {
                    Map<String, DynamicObject> lastYearMap = lastYearDatas.stream().collect(Collectors.toMap(v -> v.getString("index_number"), v -> v));
                    for (String indexNumber : indexNumbers) {
                        DynamicObject value = lastYearMap.get(indexNumber);
                        if (null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Y") && null != value) {
                            DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Y");
                            dynamicObject.set("last_period", value.getString("current_period"));
                        }
                    }
                }
            }
            log.info("上市公司编码: {} syncIndexMap：{}", number, syncIndexMap);
            // Stored only after every fill, so the map holds the final values for this company.
            industryDataMap.put(number, syncIndexMap);
        }

        // Records with a non-zero id go to the update set; all others go to the insert set. Both
        // are hash sets, so the save order is not the build order.
        Set<Map.Entry<String, Map<String, Map<String, DynamicObject>>>> entries = industryDataMap.entrySet();
        Set<DynamicObject> dynamicObjects = Sets.newHashSetWithExpectedSize(entries.size());
        Set<DynamicObject> updateObjects = Sets.newHashSetWithExpectedSize(entries.size());
        for (Map.Entry<String, Map<String, Map<String, DynamicObject>>> entry : entries) {
            Map<String, Map<String, DynamicObject>> value = entry.getValue();
            for (String indexNumber : indexNumbers) {
                // Never null here, because indexNumbers matches the keys initSyncDataMap put for
                // each company. A "Q" or "Y" entry is null when that type was not selected.
                Map<String, DynamicObject> dynamicObjectMap = value.get(indexNumber);
                DynamicObject qDynamicObject = dynamicObjectMap.get("Q");
                if (null != qDynamicObject) {
                    if (null != qDynamicObject.get("id") && qDynamicObject.getLong("id") != 0) {
                        updateObjects.add(qDynamicObject);
                    } else {
                        dynamicObjects.add(qDynamicObject);
                    }
                }
                DynamicObject yDynamicObject = dynamicObjectMap.get("Y");
                if (null != yDynamicObject) {
                    if (null != yDynamicObject.get("id") && yDynamicObject.getLong("id") != 0) {
                        updateObjects.add(yDynamicObject);
                    } else {
                        dynamicObjects.add(yDynamicObject);
                    }
                }
            }
        }
        log.info("待入库数据：" + dynamicObjects);
        DynamicObject[] insertArrays = dynamicObjects.toArray(new DynamicObject[0]);
        // Inserts are saved in chunks of at most 3000. For example, 7000 records give ceil(7000 /
        // 3000) = 3 chunks of 3000, 3000 and 1000; zero records give no chunks and no save call.
        int chunkSize = 3000;
        int numOfChunks = (int) Math.ceil((double) insertArrays.length / chunkSize);
        DynamicObject[][] chunks = new DynamicObject[numOfChunks][];
        for (int i = 0; i < numOfChunks; i++) {
            int start = i * chunkSize;
            int length = Math.min(insertArrays.length - start, chunkSize);
            chunks[i] = Arrays.copyOfRange(insertArrays, start, start + length);
        }
        for (int i = 0; i < chunks.length; i++) {
            DynamicObject[] chunk = chunks[i];
            SaveServiceHelper.save(chunk);
        }
        log.info("待更新数据：" + updateObjects);
        // All existing records are updated in one call, with an empty array when none were reused.
        SaveServiceHelper.update(updateObjects.toArray(new DynamicObject[0]));
    }


    /**
     * Puts a map with keys "Q" and "Y" under indexNumber into syncIndexMap. Each selected type
     * gets an existing record from the given arrays or a new faf_ind_sync_data object, and an
     * unselected type gets null, which every later fill checks before writing. A later call with
     * the same indexNumber replaces the earlier entry.
     */
    private void initSyncDataMap(DynamicObject currentPeriod, DynamicObject company, Long industryId, Map<String, Map<String, DynamicObject>> syncIndexMap, String indexName, String indexNumber, DynamicObject[] syncSQDatas, DynamicObject[] syncDatas) {
        log.info("init syncdata 入参：期间 {}  行业ID {} 公司 {} 指标 {}", currentPeriod.getLong("id"), industryId, company.getString("name"), indexNumber);
        Map<String, DynamicObject> indexObjMap = new HashMap<>(8);
        if (changeTypes.contains("Q")) {
            // long + Long is added as numbers before concatenation starts, so period id 100 and
            // industry id 5 give a key that begins "105Q", followed by the company id and the
            // index number.
            String uniqueKey = currentPeriod.getLong("id") + industryId + "Q" + company.getLong("id") + indexNumber;
            // Matches the existing record by index number and listed company id, and the first
            // match wins.
            List<DynamicObject> collect = Arrays.stream(syncSQDatas).filter(v -> v.getString("index_number").equals(indexNumber) && company.getLong("id") == v.getDynamicObject("listed_company").getLong("id")).collect(Collectors.toList());
            DynamicObject syncSQData;
            if (null != collect && collect.size() > 0) {
                syncSQData = collect.get(0);
                // A reused record only gets a new query_key, modifier and modification time here.
                // Its other fields keep their stored values unless a later fill overwrites them.
                syncSQData.set("query_key", uniqueKey);
                syncSQData.set("modifytime", TimeServiceHelper.now());
                syncSQData.set("modifier", RequestContext.get().getCurrUserId());
                log.info("该季度行业数据记录已存在 更新字段");
            } else {
                // A new record gets the industry, index, company, period and change type, plus
                // status "C" and enable "1". With no non-zero id, it ends up in the insert set.
                syncSQData = BusinessDataServiceHelper.newDynamicObject("faf_ind_sync_data");
                syncSQData.set("industry_class", "sw");
                syncSQData.set("sw_industry", industryId);
                syncSQData.set("index_name", indexName);
                syncSQData.set("index_number", indexNumber);
                syncSQData.set("listed_company", company.getLong("id")); // 上市公司
                syncSQData.set("period", currentPeriod.getLong("id"));
                syncSQData.set("change_type", "Q");
                // number and name each get their own random UUID, so the two values differ.
                syncSQData.set("number", UUID.randomUUID().toString());
                syncSQData.set("name", UUID.randomUUID().toString());
                syncSQData.set("modifier", RequestContext.get().getCurrUserId());
                syncSQData.set("modifytime", TimeServiceHelper.now());
                syncSQData.set("creator", RequestContext.get().getCurrUserId());
                syncSQData.set("createtime", TimeServiceHelper.now());
                syncSQData.set("query_key", uniqueKey);
                syncSQData.set("status", "C");
                syncSQData.set("enable", "1");
                syncSQData.set("modifier", RequestContext.get().getCurrUserId());
            }
            indexObjMap.put("Q", syncSQData);
        } else {
            // A null entry tells every later fill to skip the "Q" side for this index.
            indexObjMap.put("Q", null);
        }
        if (changeTypes.contains("Y")) {
            // Built the same way as the "Q" key, with "Y" in place of "Q".
            String uniqueKey = currentPeriod.getLong("id") + industryId + "Y" + company.getLong("id") + indexNumber;
            List<DynamicObject> collect = Arrays.stream(syncDatas).filter(v -> v.getString("index_number").equals(indexNumber) && company.getLong("id") == v.getDynamicObject("listed_company").getLong("id")).collect(Collectors.toList());
            DynamicObject syncYData;
            if (null != collect && collect.size() > 0) {
                syncYData = collect.get(0);
                syncYData.set("modifytime", TimeServiceHelper.now());
                syncYData.set("query_key", uniqueKey);
                syncYData.set("modifier", RequestContext.get().getCurrUserId());
                log.info("该年度行业数据记录已存在 更新字段");
            } else {
                syncYData = BusinessDataServiceHelper.newDynamicObject("faf_ind_sync_data");
                syncYData.set("industry_class", "sw");
                syncYData.set("sw_industry", industryId);
                syncYData.set("index_name", indexName);
                syncYData.set("index_number", indexNumber);
                syncYData.set("query_key", uniqueKey);
                syncYData.set("listed_company", company.getLong("id")); // 上市公司
                syncYData.set("period", currentPeriod.getLong("id"));
                syncYData.set("change_type", "Y");
                syncYData.set("number", UUID.randomUUID().toString());
                syncYData.set("name", UUID.randomUUID().toString());
                syncYData.set("modifier", RequestContext.get().getCurrUserId());
                syncYData.set("modifytime", TimeServiceHelper.now());
                syncYData.set("creator", RequestContext.get().getCurrUserId());
                syncYData.set("createtime", TimeServiceHelper.now());
                syncYData.set("modifier", RequestContext.get().getCurrUserId());
                syncYData.set("status", "C");
                syncYData.set("enable", "1");
            }
            indexObjMap.put("Y", syncYData);
        } else {
            indexObjMap.put("Y", null);
        }
        // Replaces any entry already stored under the same indexNumber for this company.
        syncIndexMap.put(indexNumber, indexObjMap);
    }

    /**
     * Scales a ratio by 100 and appends "%". BigDecimal keeps the input's scale, so "0.5" gives
     * "50.0%". A null value is returned as null, and a string that is not a number, including an
     * empty one, is returned unchanged.
     */
    private static String toPercentValue(String value) {
        if (null == value) {
            return value;
        }
        try {
            return new BigDecimal(value).multiply(new BigDecimal("100")) + "%";
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Merges the company's rows from four balance-sheet queries at the given date into one JSON
     * object. It then writes each BS index's value into propertyNumber of both the "Q" and "Y"
     * record when they exist. Indexes absent from the merged data, or from syncIndexMap, are left
     * untouched.
     */
    private static void fetchBsData(String fdate, List<DynamicObject> bsIndexs, String number, Map<String, Map<String, DynamicObject>> syncIndexMap, String propertyNumber) {
        JSONObject bsRawData = new JSONObject();
        JSONObject bsNonFlowAssets = IndustryUtil.bsNonFlowAssetsQuery(number, fdate, 0, 50);
        if (null != bsNonFlowAssets.getJSONArray("data")) {
            List<JSONObject> jsonObjects = bsNonFlowAssets.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
            if (!jsonObjects.isEmpty()) {
                for (JSONObject bsNonFlowAssetsData : jsonObjects) {
                    // putAll lets later rows and later queries win on a shared key. The merge
                    // order is the four queries as written.
                    bsRawData.putAll(bsNonFlowAssetsData);
                }
            }
        }
        JSONObject bsFlowDebt = IndustryUtil.bsFlowDebtQuery(number, fdate, 0, 50);
        if (null != bsFlowDebt.getJSONArray("data")) {
            List<JSONObject> jsonObjects = bsFlowDebt.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
            if (!jsonObjects.isEmpty()) {
                for (JSONObject bsFlowDebtData : jsonObjects) {
                    bsRawData.putAll(bsFlowDebtData);
                }
            }
        }
        JSONObject bsNonFlowDebt = IndustryUtil.bsNonFlowDebtQuery(number, fdate, 0, 50);
        if (null != bsNonFlowDebt.getJSONArray("data")) {
            List<JSONObject> jsonObjects = bsNonFlowDebt.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
            if (!jsonObjects.isEmpty()) {
                for (JSONObject bsNonFlowDebtData : jsonObjects) {
                    bsRawData.putAll(bsNonFlowDebtData);
                }
            }
        }
        JSONObject bsOwnerEquity = IndustryUtil.bsOwnerEquityQuery(number, fdate, 0, 50);
        if (null != bsOwnerEquity.getJSONArray("data")) {
            List<JSONObject> jsonObjects = bsOwnerEquity.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
            if (jsonObjects.size() > 0) {
                for (JSONObject bsOwnerEquityData : jsonObjects) {
                    bsRawData.putAll(bsOwnerEquityData);
                }
            }
        }
        log.info("资产负债表同步指标：" + bsRawData.toJSONString());
        // The lookup uses en_name, which is also the key that initSyncDataMap used for these
        // indexes.
        for (DynamicObject bsIndex : bsIndexs) {
            String indexNumber = bsIndex.getString("en_name");
            if (bsRawData.containsKey(indexNumber)) {
                String value = bsRawData.getString(indexNumber);
                Map<String, DynamicObject> stringDynamicObjectMap = syncIndexMap.get(indexNumber);
                if (null == stringDynamicObjectMap) {
                    continue;
                }
                DynamicObject qdynamicObject = stringDynamicObjectMap.get("Q");
                if (null != qdynamicObject) {
                    qdynamicObject.set(propertyNumber, value);
                }
                DynamicObject ydynamicObject = stringDynamicObjectMap.get("Y");
                if (null != ydynamicObject) {
                    ydynamicObject.set(propertyNumber, value);
                }
            }
        }
    }

    /**
     * Writes current_period of the "Y" records from plQuery for PL indexes and cfQuery for CF
     * indexes, at fdate. An empty index list skips its query, and a response without a data array
     * writes nothing.
     */
    private static void fetchYCurrentPeriod(String fdate, List<DynamicObject> plIndexs, List<DynamicObject> cfIndexs, String number, Map<String, Map<String, DynamicObject>> syncIndexMap) {
        if (!plIndexs.isEmpty()) {
            JSONObject plQuery = IndustryUtil.plQuery(number, fdate, 0, 50);
            if (null != plQuery.getJSONArray("data")) {
                List<JSONObject> jsonObjects = plQuery.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
                if (!jsonObjects.isEmpty()) {
                    for (JSONObject plData : jsonObjects) {
                        for (DynamicObject plIndex : plIndexs) {
                            String indexNumber = plIndex.getString("en_name");
                            if (plData.containsKey(indexNumber)) {
                                String value = plData.getString(indexNumber);
                                // A missing map or a null "Y" entry skips the write; the "Q"
                                // record is never touched here.
                                if (null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Y")) {
                                    DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Y");
                                    dynamicObject.set("current_period", value);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!cfIndexs.isEmpty()) {
            JSONObject cfQuery = IndustryUtil.cfQuery(number, fdate, 0, 50);
            // Logs the CF index list for each company before the query result is checked.
            log.info("DAAS同步现金流量表指标 公司编码 {} 行业指标清单{}", number, cfIndexs.stream().map(v -> v.getString("en_name")).collect(Collectors.joining("，")));
            if (null != cfQuery.getJSONArray("data")) {
                List<JSONObject> jsonObjects = cfQuery.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
                if (!jsonObjects.isEmpty()) {
                    for (JSONObject csData : jsonObjects) {
                        for (DynamicObject cfIndex : cfIndexs) {
                            String indexNumber = cfIndex.getString("en_name");
                            if (csData.containsKey(indexNumber)) {
                                String value = csData.getString(indexNumber);
                                if (null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Y")) {
                                    DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Y");
                                    dynamicObject.set("current_period", value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Quarterly counterpart of fetchYCurrentPeriod. It uses plSqQuery and cfSqQuery and writes
     * only current_period of the "Q" records, skipping indexes with no map or no "Q" entry.
     */
    private static void fetchSQCurrentPeriod(String fdate, List<DynamicObject> plIndexs, List<DynamicObject> cfIndexs, String number, Map<String, Map<String, DynamicObject>> syncIndexMap) {
        if (!plIndexs.isEmpty()) {
            JSONObject plSqQuery = IndustryUtil.plSqQuery(number, fdate, 0, 50);
            if (null != plSqQuery.getJSONArray("data")) {
                List<JSONObject> jsonObjects = plSqQuery.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
                if (!jsonObjects.isEmpty()) {
                    for (JSONObject plData : jsonObjects) {
                        for (DynamicObject plIndex : plIndexs) {
                            String indexNumber = plIndex.getString("en_name");
                            if (plData.containsKey(indexNumber) && null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Q")) {
                                String value = plData.getString(indexNumber);
                                DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Q");
                                dynamicObject.set("current_period", value);
                            }
                        }
                    }
                }
            }
        }
        if (!cfIndexs.isEmpty()) {
            JSONObject cfSqQuery = IndustryUtil.cfSqQuery(number, fdate, 0, 50);
            if (null != cfSqQuery.getJSONArray("data")) {
                List<JSONObject> jsonObjects = cfSqQuery.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
                if (!jsonObjects.isEmpty()) {
                    for (JSONObject csData : jsonObjects) {
                        for (DynamicObject cfIndex : cfIndexs) {
                            String indexNumber = cfIndex.getString("en_name");
                            if (csData.containsKey(indexNumber) && null != syncIndexMap.get(indexNumber) && null != syncIndexMap.get(indexNumber).get("Q")) {
                                String value = csData.getString(indexNumber);
                                DynamicObject dynamicObject = syncIndexMap.get(indexNumber).get("Q");
                                dynamicObject.set("current_period", value);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Writes year_to_date on both types from the same plQuery and cfQuery responses that
     * fetchYCurrentPeriod reads. So when "Y" is selected, a "Y" record's year_to_date and
     * current_period come from the same response value.
     */
    private static void fetchYearCurrentPeriod(String fdate, List<DynamicObject> plIndexs, List<DynamicObject> cfIndexs, String number, Map<String, Map<String, DynamicObject>> syncIndexMap) {
        if (!plIndexs.isEmpty()) {
            JSONObject plQuery = IndustryUtil.plQuery(number, fdate, 0, 50);
            if (null != plQuery.getJSONArray("data")) {
                List<JSONObject> jsonObjects = plQuery.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
                if (!jsonObjects.isEmpty()) {
                    for (JSONObject plData : jsonObjects) {
                        for (DynamicObject plIndex : plIndexs) {
                            String indexNumber = plIndex.getString("en_name");
                            if (plData.containsKey(indexNumber)) {
                                String value = plData.getString(indexNumber);
                                Map<String, DynamicObject> stringDynamicObjectMap = syncIndexMap.get(indexNumber);
                                // An index in the PL list without a map entry is skipped instead
                                // of failing.
                                if (null == stringDynamicObjectMap) {
                                    continue;
                                }
                                DynamicObject qDynamicObject = stringDynamicObjectMap.get("Q");
                                if (null != qDynamicObject) {
                                    qDynamicObject.set("year_to_date", value);
                                }
                                DynamicObject yDynamicObject = stringDynamicObjectMap.get("Y");
                                if (null != yDynamicObject) {
                                    yDynamicObject.set("year_to_date", value);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!cfIndexs.isEmpty()) {
            JSONObject cfQuery = IndustryUtil.cfQuery(number, fdate, 0, 50);
            if (null != cfQuery.getJSONArray("data")) {
                List<JSONObject> jsonObjects = cfQuery.getJSONArray("data").stream().filter(v -> StringUtils.isNotEmpty(((JSONObject) v).getString("thscode")) && ((JSONObject) v).getString("thscode").equals(number) || StringUtils.isNotEmpty(((JSONObject) v).getString("stock_code")) && ((JSONObject) v).getString("stock_code").equals(number)).map(v -> (JSONObject) v).collect(Collectors.toList());
                if (!jsonObjects.isEmpty()) {
                    for (JSONObject csData : jsonObjects) {
                        for (DynamicObject cfIndex : cfIndexs) {
                            String indexNumber = cfIndex.getString("en_name");
                            if (csData.containsKey(indexNumber)) {
                                String value = csData.getString(indexNumber);
                                Map<String, DynamicObject> stringDynamicObjectMap = syncIndexMap.get(indexNumber);
                                // Same skip for CF indexes without a map entry.
                                if (null == stringDynamicObjectMap) {
                                    continue;
                                }
                                DynamicObject qDynamicObject = stringDynamicObjectMap.get("Q");
                                if (null != qDynamicObject) {
                                    qDynamicObject.set("year_to_date", value);
                                }

                                DynamicObject yDynamicObject = stringDynamicObjectMap.get("Y");
                                if (null != yDynamicObject) {
                                    yDynamicObject.set("year_to_date", value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
