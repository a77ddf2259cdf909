/*
 * Runs a relation-join test query from a JSON join definition taken from the report's custom
 * parameters and returns at most 1000 rows. It then supplies report columns from the same join
 * service, so the columns match the queried data.
 */
package kd.macc.faf.designer.getv;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.bservice.getv.join.JoinTableServiceImpl;

/**
 * 关系连接取数的数据查询报表
 */
public class JoinTableQueryTestRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Set by query; until that happens, getColumns falls back to the default columns.
     */
    private JoinTableServiceImpl joinTableService;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj)
            throws Throwable {

        try {

            joinTableService = new JoinTableServiceImpl((String)queryParam.getCustomParam().get("JoinTableDTO"));

            return joinTableService.testQuery()
                    .limit(0, 1000);

        } catch (Exception ex) {

            String message = ex.getMessage();

            // A message ending in the full-width period loses that one character before it is
            // wrapped; a null message is passed on as is.
            if (message != null && message.endsWith("。")) {

                message = message.substring(0, message.length() - 1);
            }

            throw new KDBizException(ex, new ErrorCode("pa.excepiton", message), new Object[0]);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns)
            throws Throwable {

        if (joinTableService == null) {

            return super.getColumns(columns);
        }

        return joinTableService.buildColumns();
    }
}
