package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;

/**
 * J38: the join test report (JoinTableQueryTestRptPlugin, JoinTableQueryTestRptListPlugin) joins three source bills by
 * their relations, within the period range and each bill's filter, and sums the measures by org and period.
 */
class JoinTableTestReportTest {

    @Test
    void threeBillsJoinedByTheirRelationsGiveOneRowPerOrgAndPeriod() throws IOException {
        ReportView view = (ReportView) GetValueModelListTest.run("j38-join-test.json").result;
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getRows()) {
            rows.add(Start.format(row));
        }
        assertEquals(List.of("{org=100, period=701, amount=150, recamount=60, orderamount=170}",
                "{org=101, period=702, amount=80, recamount=80, orderamount=90}"), rows);
    }
}
