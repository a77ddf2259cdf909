package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** J47: group base data with GroupBasedataEdit: a new group under the tree's node, at most 5 levels; it saves. */
class GroupBasedataTest {

    @Test
    void aSixthLevelIsRefusedAFifthIsNot() throws IOException {
        String printed = FormRuns.run(FormRuns.sample("j47-group-sixth-level.json")).printed.toString();
        assertTrue(printed.contains("open refused: 最多只能创建5级。"));
        assertFalse(printed.contains("opened"));

        JSONObject run = FormRuns.sample("j47-group-sixth-level.json");
        run.getJSONObject("form").put("customParams", JSON.parseObject("{\"tree_parent_id\": {\"value\": 34}}"));
        printed = FormRuns.run(run).printed.toString();
        assertTrue(printed.contains("opened"));
        assertFalse(printed.contains("refused"));
        assertTrue(printed.contains("+ sample_group {number=G12346"), printed);
    }

    @Test
    void savingASixthLevelIsRefused() throws IOException {
        String printed = FormRuns.run(FormRuns.sample("j47-group-save-level.json")).printed.toString();
        assertTrue(printed.contains("showTipNotification 最多只能创建5级。\n  failed"), printed);
    }

    @Test
    void saveAndNewOnATopLevelGroupStartsTheNextTopLevelGroup() throws IOException {
        JSONObject run = FormRuns.sample("j47-group-save-level.json");
        run.getJSONObject("form").put("operations", JSON.parseObject("{\"saveandnew\": \"saveandnew\", \"save\": \"save\"}"));
        run.getJSONObject("form").put("actions", JSON.parseArray("[{\"set\": \"number\", \"value\": \"G2\"}, {\"set\": \"level\", \"value\": {\"$int\": 1}},"
                + " {\"operation\": \"saveandnew\"}, {\"set\": \"number\", \"value\": \"G3\"}, {\"set\": \"level\", \"value\": {\"$int\": 1}}, {\"operation\": \"save\"}]"));
        String printed = FormRuns.run(run).printed.toString();
        assertTrue(printed.contains("+ sample_group {number=G2, level=1,"), printed);
        assertTrue(printed.contains("+ sample_group {parent=null, number=G3, level=1,"), printed);
    }
}
