package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The dimension hash that detail and summary rows of an analysis model are keyed by. */
class AnalysisModelHashUtilTest {

    private static DynamicObject dimension(long id, String number) {
        DynamicObject d = new DynamicObject(new DynamicObjectType("pa_dimension"));
        d.set("id", id);
        d.set("number", number);
        return d;
    }

    @Test
    void hashDimensionsLeaveOutThePeriodAndFollowDimensionIds() {
        DynamicObject model = new DynamicObject(new DynamicObjectType("pa_analysismodel"));
        Object[][] entries = {{30L, "account", "2"}, {10L, "period", "1"}, {20L, "org", "0"}, {5L, "dept", " "}};
        for (Object[] e : entries) {
            DynamicObject entry = model.getDynamicObjectCollection("dimension_entry").addNew();
            entry.set("dimension", dimension((Long) e[0], (String) e[1]));
            entry.set("necessity_dim", e[2]);
        }
        assertEquals(Arrays.asList("dept", "org", "account"), AnalysisModelHashUtil.queryModelHashDimension(model));
    }

    @Test
    void hashIsMd5PrefixOfJoinedValuesWhateverHoldsTheRow() {
        List<String> dims = Arrays.asList("org", "account", "dept");
        // md5("1001abc") = e681e169bfe41e0b...: a zero id, a null and a missing value add nothing; text is trimmed
        Map<String, Object> map = new HashMap<>();
        map.put("org", 1001L);
        map.put("account", 0L);
        map.put("dept", " abc ");
        assertEquals("e681e169bfe41e0b", AnalysisModelHashUtil.calculateDimHash(map, dims));

        RowMeta meta = new RowMeta(new Field[] {new Field("dept", DataType.StringType), new Field("org", DataType.LongType)});
        Object[] values = {"abc", 1001L};
        assertEquals("e681e169bfe41e0b", AnalysisModelHashUtil.calculateDimHash(RowFactory.createRow(meta, values), Arrays.asList("org", "dept")));
        assertEquals("e681e169bfe41e0b", AnalysisModelHashUtil.calculateDimHash(meta, new RowX(values), dims));
        assertEquals("e681e169bfe41e0b", AnalysisModelHashUtil.calculateDimHash(new RowX(values), Arrays.asList(1, -1, 0)));

        // a referenced row counts by its id
        DynamicObject data = new DynamicObject(new DynamicObjectType("pa_model_d"));
        data.set("org", dimension(1001L, "o"));
        data.set("dept", "abc");
        assertEquals("e681e169bfe41e0b", AnalysisModelHashUtil.calculateDimHash(data, dims));

        // the order of the hash dimensions matters, and no value at all still hashes
        assertNotEquals("e681e169bfe41e0b", AnalysisModelHashUtil.calculateDimHash(map, Arrays.asList("dept", "org")));
        assertEquals("d41d8cd98f00b204", AnalysisModelHashUtil.calculateDimHash(map, Arrays.asList("account")));
    }
}
