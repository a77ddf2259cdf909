/*
 * Turns a run date into the quarter strings for an industry data fetch and hands the work to a
 * background task. Only the four quarter start days trigger anything. On those days the date is
 * mapped to a current period, a previous period and the same quarter of last year, each as a
 * yyyyMMdd string. An IndustryTask receives these with the filter lists, and the call returns
 * without waiting for it.
 */
package kd.macc.faf.industry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public class IndustryFetchData {

    /**
     * Month-day suffixes of a yyyy-MM-dd date that start a fetch; on any other day fetchData
     * returns at once.
     */
    private static final String QUARTER_1_REPORT_DATE = "01-01";
    private static final String QUARTER_2_REPORT_DATE = "04-01";
    private static final String QUARTER_3_REPORT_DATE = "07-01";
    private static final String QUARTER_4_REPORT_DATE = "10-01";

    /**
     * MMdd suffixes appended to a four-digit year to give yyyyMMdd period strings.
     */
    private static final String QUARTER_1_DATE = "0331";
    private static final String QUARTER_2_DATE = "0630";
    private static final String QUARTER_3_DATE = "0930";
    private static final String QUARTER_4_DATE = "1231";

    private static final Log log = LogFactory.getLog(IndustryFetchData.class);

    public static void fetchData(Date date, List<Long> industryId, List<Long> companyId, List<String> changeType, List<String> indexType){
        log.info("IndustryFetchData fetchData , date={}, industryId={}, companyId={}, changeType={}, indexType={}", date, industryId, companyId, changeType, indexType);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = sdf.format(date);

        // For 2024-04-01, dateString is "04-01" and year is 2024.
        String dateString = formattedDate.substring(5);
        int year = Integer.parseInt(formattedDate.substring(0, 4));

        String fdate;
        String flastdate;
        String flastyeardate;

        // Example for 2024-04-01: fdate 20240630, flastdate 20240331, flastyeardate 20230630; on
        // 01-01 the previous period falls in the prior year, for example 20231231.
        switch (dateString) {
            case QUARTER_1_REPORT_DATE:
                fdate = year + QUARTER_1_DATE;
                flastdate = (year - 1) + QUARTER_4_DATE;  // 上一期
                flastyeardate = (year-1) + QUARTER_1_DATE;
                break;
            case QUARTER_2_REPORT_DATE:
                fdate = year + QUARTER_2_DATE;
                flastdate = year  + QUARTER_1_DATE;  // 上一期
                flastyeardate = (year-1) + QUARTER_2_DATE;
                break;
            case QUARTER_3_REPORT_DATE:
                fdate = year + QUARTER_3_DATE;
                flastdate = year  + QUARTER_2_DATE;  // 上一期
                flastyeardate = (year-1) + QUARTER_3_DATE;
                break;
            case QUARTER_4_REPORT_DATE:
                fdate = year + QUARTER_4_DATE;
                flastdate = year  + QUARTER_3_DATE;  // 上一期
                flastyeardate = (year-1) + QUARTER_4_DATE;
                break;
            default:  // 不在需要提取的日期范围内，直接整个方法返回
                return;
        }
        IndustryTask industryTask = new IndustryTask(changeType, indexType, fdate, flastdate, flastyeardate, industryId, companyId);
        // Runs the task once on the platform pool under this class name and the faf group.
        ThreadPools.executeOnce(IndustryFetchData.class.getName(), industryTask, "faf");

    }

}
