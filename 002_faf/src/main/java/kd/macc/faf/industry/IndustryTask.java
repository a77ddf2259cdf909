/*
 * Prepares and supervises a quarterly industry data sync for listed companies. It can run as a
 * Runnable or as a scheduled task; both paths fill in default change and index types first. It
 * then loads the analysis periods for three yyyyMM months, every financial index, the stored Q and
 * Y sync rows for the current period, and the filtered companies. Companies are split into chunks,
 * and each chunk runs as an IndustryDataSyncProcess on a shared static pool. Each child's status
 * is kept in a shared distributed cache under its own id, and this task polls those entries until
 * every child reads finished or error.
 */
package kd.macc.faf.industry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class IndustryTask extends AbstractTask implements Runnable {

    private static final Log log = LogFactory.getLog(IndustryTask.class);

    /**
     * Lazily built and shared by all instances; use getThreadPool and getCache rather than these
     * fields.
     */
    private static ThreadPool THREADPOOL = null;
    private static DistributeSessionlessCache CACHE = null;

    private String fdate;

    private String flastdate;

    private String flastyeardate;

    private List<String> changeTypes;

    private List<String> indexType;

    private List<Long> industryIds;

    private List<Long> companyIds;

    /**
     * Fields loaded for each faf_ind_sync_data row handed to the child processes.
     */
    private static final String parameterNumbers = "id,industry_class,sw_industry,index_name,index_number,listed_company,period,change_type,modifytime,current_period,year_to_date,ending_balance,begin_balance,begin_of_year,last_year_period,last_period,industry_median,last_y_industry_median,last_industry_median,industry_rank,last_y_industry_rank,last_industry_rank,modifier";

    /**
     * changeTypes, indexType and industryIds must be non-null because their size() is called
     * later. The three date strings need a yyyyMM prefix.
     */
    public IndustryTask(List<String> changeTypes, List<String> indexType,
                        String fdate, String flastdate, String flastyeardate,
                        List<Long> industryIds, List<Long> companyIds) {

        this.changeTypes = changeTypes;
        this.indexType = indexType;
        this.fdate = fdate;
        this.flastyeardate = flastyeardate;
        this.flastdate = flastdate;
        this.industryIds = industryIds;
        this.companyIds = companyIds;
    }

    @Override
    public void run() {
        readyForSync();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        readyForSync();
    }

    /**
     * An empty changeTypes becomes Y and Q, and an empty indexType becomes "1" and "2", so an
     * empty list means all types.
     */
    private void readyForSync(){
        if (changeTypes.size() == 0) {
            this.changeTypes = Arrays.asList("Y", "Q");
        }

        if(indexType.size() == 0) {
            this.indexType = Arrays.asList("1", "2");
        }

        saveIndustryData(changeTypes, indexType, fdate, flastdate, flastyeardate, industryIds, companyIds);
    }

    /**
     * 输入需要同步数据的内容
     * */
    private void saveIndustryData(List<String> changeTypes, List<String> indexType,
                                  String fdate, String flastdate, String flastyeardate,
                                  List<Long> industryIds, List<Long> companyIds)  {
        log.info("DAAS同步数据开始 入参：期间 {} 上年同期{} 上期{} 变动类型{} 行业ID {} 公司ID {}",
                fdate, flastyeardate, flastdate,
                changeTypes.stream().collect(Collectors.joining(",")),
                industryIds.stream().map(v -> v+"").collect(Collectors.joining(",")),
                companyIds.stream().map(v -> v+"").collect(Collectors.joining(",")));
        // The first six characters give yyyyMM, so 20240630 becomes 202406, which is matched
        // against ymonth of pa_analysisperiod.
        Integer ymonth = Integer.parseInt(fdate.substring(0, 6));
        Integer lastymonth = Integer.parseInt(flastdate.substring(0, 6));
        Integer lastyearymonth = Integer.parseInt(flastyeardate.substring(0, 6));

        DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle("pa_analysisperiod",
                "id", new QFilter("ymonth", "=", ymonth).toArray());
        DynamicObject lastPeriod = BusinessDataServiceHelper.loadSingle("pa_analysisperiod",
                "id", new QFilter("ymonth", "=", lastymonth).toArray());
        DynamicObject lastYearPeriod = BusinessDataServiceHelper.loadSingle("pa_analysisperiod",
                "id", new QFilter("ymonth", "=", lastyearymonth).toArray());

        // Only the current period is required; lastPeriod and lastYearPeriod may be null and are
        // passed on as they are.
        if (null == currentPeriod) {
            log.error("期间信息不存在，行业数据同步失败");
            throw new KDBizException(ResManager.loadKDString("期间信息不存在，行业数据同步失败",
                    "IndustryTask_0", "macc-faf-business", new Object[0]));
        }
        // 所有指标数据
        DynamicObject[] financialIndexs = BusinessDataServiceHelper.load("faf_in_finance_index",
                "number,en_name,name",
                new QFilter("id", "is not null", null).toArray());

        // These filters are combined on faf_listed_company; if the list stays empty, every listed
        // company is loaded. A null companyIds adds no filter.
        List<QFilter> companyQFilter = new ArrayList<>(8);

        if (null != companyIds && companyIds.size() > 0) {
            companyQFilter.add(new QFilter("id", "in", companyIds));
        }

        // Companies are filtered by industry_number, so the industry ids are first turned into
        // numbers. If none of the ids is found, no industry filter is added.
        if (industryIds.size() > 0) {
            DynamicObject[] load = BusinessDataServiceHelper.load("faf_sywg_industry",
                    "number", new QFilter("id", "in", industryIds).toArray());
            if(load.length > 0) {
                List<String> number = Arrays.stream(load).map(v -> v.getString("number")).collect(Collectors.toList());
                companyQFilter.add(new QFilter("industry_number", "in", number));
            }
        }

        // The last-period and last-year arrays stay empty here and are passed empty to every
        // child.
        DynamicObject[] syncSQData = new DynamicObject[0];
        DynamicObject[] lastYearQDatas = new DynamicObject[0];
        DynamicObject[] lastQDatas = new DynamicObject[0];
        // Loads the current period's rows of change type Q, limited to the given industries when
        // any are set; the array stays empty if Q was not requested.
        if(changeTypes.contains("Q")){
            List<QFilter> qFilters = new ArrayList<>(3);
            if (industryIds.size() > 0) {
                qFilters.add(new QFilter("sw_industry", "in", industryIds));
            }
            qFilters.add(new QFilter("period", "=", currentPeriod.getLong("id")));
            qFilters.add(new QFilter("change_type", "=", "Q"));
            syncSQData = BusinessDataServiceHelper.load("faf_ind_sync_data", parameterNumbers, qFilters.toArray(new QFilter[0]));
        }

        DynamicObject[] syncYData = new DynamicObject[0];
        DynamicObject[] lastYearYDatas = new DynamicObject[0];
        DynamicObject[] lastYDatas = new DynamicObject[0];
        // Same load as above for change type Y.
        if(changeTypes.contains("Y")){
            List<QFilter> YQFilters = new ArrayList<>(3);
            if (industryIds.size() > 0) {
                YQFilters.add(new QFilter("sw_industry", "in", industryIds));
            }
            YQFilters.add(new QFilter("period", "=", currentPeriod.getLong("id")));
            YQFilters.add(new QFilter("change_type", "=", "Y"));
            syncYData = BusinessDataServiceHelper.load("faf_ind_sync_data", parameterNumbers, YQFilters.toArray(new QFilter[0]));
        }

        DynamicObject[] companys = BusinessDataServiceHelper.load("faf_listed_company",
                "id,number,name,industry_name,industry_number", companyQFilter.toArray(new QFilter[0]));

        // Key under which the list of child task ids is stored in the cache.
        String taskId = UUID.randomUUID().toString();

        // Chunks hold at most 500 companies each. For example, 1201 companies give ceil(1201/500)
        // = 3 chunks of 500, 500 and 201.
        if(companys.length > 50){
            // 将源数组分成多个小数组
            int chunkSize = 500; // 每个小数组的大小
            int numOfChunks = (int) Math.ceil((double) companys.length / chunkSize);
            DynamicObject[][] chunks = new DynamicObject[numOfChunks][];
            for (int i = 0; i < numOfChunks; i++) {
                int start = i * chunkSize;
                int length = Math.min(companys.length - start, chunkSize);
                chunks[i] = Arrays.copyOfRange(companys, start, start + length);
            }

            String[] childTaskIds = new String[chunks.length];

            // Only logged; the pool size comes from getThreadPool.
            int availableProcessors = Runtime.getRuntime().availableProcessors();

            log.info("DAAS拉取数据 可用核心线程数{}", availableProcessors);

            for(int i = 0; i < chunks.length; i++){

                DynamicObject[] chunk = chunks[i];

                log.info("DAAS拉取数据异步执行 同步部门：{}", (Object)Arrays.stream(chunk).map(v -> v.getString("name")).collect(Collectors.joining(",")));

                String childTaskId = UUID.randomUUID().toString();

                // The status is set to running before the child is submitted, so the poll below
                // counts the child as not done until its entry changes.
                getCache().put(childTaskId, "running");

                childTaskIds[i] = childTaskId;

                IndustryDataSyncProcess execute = new IndustryDataSyncProcess(changeTypes, indexType, fdate, industryIds,
                        currentPeriod, lastPeriod, lastYearPeriod, financialIndexs, chunk, childTaskId,
                        syncSQData, syncYData, lastYearQDatas, lastQDatas, lastYearYDatas, lastYDatas);

                getThreadPool().execute(execute);

                // Pauses 2 seconds after each submission, so n chunks take about 2n seconds before
                // polling starts.
                threadSleep(2000L);
            }

            // The parent list is written only after every child has been submitted.
            getCache().addList(taskId, childTaskIds);

        }else {
            // A single child handles all the loaded companies, even when there are none.
            String childTaskId = UUID.randomUUID().toString();
            String[] childTaskIds = new String[1];
            getCache().put(childTaskId, "running");

            log.info("DAAS拉取数据一次性执行 同步部门：{}", (Object)Arrays.stream(companys).map(v -> v.getString("name")).collect(Collectors.joining(",")));

            childTaskIds[0] = childTaskId;

            IndustryDataSyncProcess execute = new IndustryDataSyncProcess(changeTypes, indexType, fdate, industryIds,
                    currentPeriod, lastPeriod, lastYearPeriod, financialIndexs, companys, childTaskId,
                    syncSQData, syncYData, lastYearQDatas, lastQDatas, lastYearYDatas, lastYDatas);

            getThreadPool().execute(execute);

            getCache().addList(taskId, childTaskIds);
        }

        int finishCount = 0;
        int errorCount = 0;

        String[] childTaskIds = getCache().getList(taskId);
        // The loop ends once every child is counted as finished or error. A missing (null) entry
        // counts as error, and the counts are rebuilt each round. There is no time limit, so
        // polling goes on while any child still reads running.
        while (finishCount + errorCount != childTaskIds.length) {
            threadSleep(1000L);
            // 每轮重新统计子任务状态
            finishCount = 0;
            errorCount = 0;
            for (String childTaskId : childTaskIds) {
                if("finished".equals(getCache().get(childTaskId))){
                    finishCount++;
                } else if ("error".equals(getCache().get(childTaskId)) || null == getCache().get(childTaskId)) {
                    errorCount++;
                }
            }
        }
        // The counts are of child tasks (chunks), not of companies or rows.
        log.info("DAAS同步数据已完成 成功{}条 失败{}条 ", finishCount, errorCount);
    }

    /**
     * An interrupt is rethrown as an unchecked exception, which ends saveIndustryData with that
     * exception.
     */
    private void threadSleep(long millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Double-checked lazy creation. Core size is the processor count and the maximum is four times
     * that, for example 8 and 32 on an 8-core machine.
     */
    private static ThreadPool getThreadPool() {
        if (THREADPOOL == null) {
            synchronized (IndustryTask.class) {
                if (THREADPOOL == null) {
                    THREADPOOL = ThreadPools.newCachedThreadPool("IndustryDataSyncPool",
                            Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors() * 4, "faf");
                }
            }
        }
        return THREADPOOL;
    }

    /**
     * Same lazy pattern for the distributed cache; it is shared with the child processes through
     * the child task ids.
     */
    private static DistributeSessionlessCache getCache(){
        if (CACHE == null) {
            synchronized (IndustryTask.class) {
                if (CACHE == null) {
                    CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
                }
            }
        }
        return CACHE;
    }
}
