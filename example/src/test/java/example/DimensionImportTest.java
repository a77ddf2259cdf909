package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** J4: the dimension list (FAFDimensionList) imports accounting dimension types (FI and GL ones) as dimensions of the system. */
class DimensionImportTest {

    @Test
    void importedTypesBecomeDimensionsByTheirDataType() throws IOException {
        JSONObject offering = FormRuns.sample("j4-dimension-import.json");
        offering.getJSONObject("form").getJSONArray("actions").subList(1, 4).clear();
        FormShowParameter f7 = FormRun.lastShown(FormRuns.view(FormRuns.run(offering)), "bos_listf7");
        assertEquals("ai_asstacttype", ((ListShowParameter) f7).getBillFormId());
        List<Object> offered = MemoryStore.get().query("ai_asstacttype",
                ((ListShowParameter) f7).getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(31L, 32L, 33L, 34L), offered);

        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j4-dimension-import.json")));

        List<DynamicObject> dims = MemoryStore.get().query("pa_dimension", new QFilter[]{new QFilter("id", "not in", List.of(801L, 802L))});
        assertEquals(List.of("pa_dept", "pa_channel", "pa_memo", "gl_customer", "gl_region"),
                dims.stream().map(d -> d.getString("number")).collect(Collectors.toList()));
        assertEquals(List.of("1", "2", "3", "1", "2"), dims.stream().map(d -> d.getString("dimensiontype")).collect(Collectors.toList()));
        assertEquals("bos_adminorg", dims.get(0).get("dimensionsource_id") instanceof String
                ? dims.get(0).get("dimensionsource_id") : String.valueOf(dims.get(0).get("dimensionsource")));
        assertTrue(dims.subList(0, 3).stream().allMatch(d -> "1".equals(d.getString("systemsource"))));
        // the base accounting dimension types are saved through the save operation, its validator passing them
        assertTrue(view.getRequests().contains("showSuccessNotification 导入成功。"), view.getRequests().toString());
        assertTrue(view.getRequests().stream().anyMatch(r -> r.startsWith("showErrorNotification") && r.contains("项目[pa_proj]")),
                view.getRequests().toString());
    }
}
