package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The licence check of LicenseUtil in preOpenForm (here through SystemAndIndexModelEditFormPlugin) always refuses. */
class LicenceCheckTest {

    @Test
    void aLicenceCheckedFormIsRefusedAndRunsGoNoFurther() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("licence-refused.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("open refused: 没有“财务+供应链+制造分组”中“盈利能力分析”模块许可，请联系管理员。"));
        assertFalse(printed.contains("opened"));
        assertFalse(printed.contains("f7"));

        JSONObject run = FormRuns.sample("licence-refused.json");
        run.getJSONObject("form").put("appId", "other_app");
        printed = FormRuns.run(run).printed.toString();
        assertTrue(printed.contains("open refused: "));
        assertTrue(printed.contains("faf_indexmodelschema"));
        assertFalse(printed.contains("opened"));
    }

    @Test
    void runsBehindTheCheckReachThePlugIns() throws IOException {
        JSONObject run = FormRuns.sample("licence-refused.json");
        run.getJSONObject("form").put("behindLicenceCheck", true);
        String printed = FormRuns.run(run).printed.toString();
        assertTrue(printed.contains("opened"));
        assertTrue(printed.contains("showTipNotification 请先选择“分析体系”。"));
        assertTrue(printed.contains("f7 cancelled"));
    }
}
