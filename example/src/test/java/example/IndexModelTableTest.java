package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.orm.MemoryStore;

/**
 * J34: an index model's data table (faf_indexmodel): created in the create-table dialog (FAFIndexModelCreateTablePlugin),
 * then dropped from the index model's form (FAFIndexModelEdit).
 */
class IndexModelTableTest {

    @BeforeAll
    static void setUp() {
        EntityMetadataCache.clear();
    }

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    @Test
    void theTableIsCreatedFromTheDialogThenDroppedFromTheModel() throws IOException {
        Start.Outcome created = FormRuns.run(FormRuns.sample("j34-create-index-model-table.json"));
        String printed = created.printed.toString();
        assertTrue(printed.contains("showTipNotification 请填写数据表编号和数据表名称。"), printed);
        assertTrue(printed.contains("returnDataToParent success"), printed);
        assertEquals("faf_dyiim01", MemoryStore.get().load("faf_indexmodel", 3001L).getString("tablenumberview"));
        assertTrue(MetadataDao.checkNumber("faf_dyiim01"));
        assertEquals(List.of("组织.名称 true", "期间.编码 true", "指标.名称 true"), referenceColumns("faf_dyiim01"));

        Start.Outcome dropped = new Start.Outcome();
        FormRun.run(FormRuns.sample("j34-drop-index-model-table.json").getJSONObject("form"), dropped);
        printed = dropped.printed.toString();
        assertTrue(printed.contains("showTipNotification 数据表已创建。"), printed);
        assertTrue(printed.contains("showSuccessNotification 删除数据表成功。"), printed);
        assertFalse(MetadataDao.checkNumber("faf_dyiim01"));
        assertEquals("", MemoryStore.get().load("faf_indexmodel", 3001L).getString("tablenumberview"));
        assertTrue(MetadataDao.getIdByNumber("faf_dyiim01", MetaCategory.Form) == null);
    }

    /** The captions of the reference columns of the table's generated list, with whether they sort and filter. */
    static List<String> referenceColumns(String formNumber) {
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form),
                MetaCategory.Form);
        return ((BasedataFormAp) form.getRootAp()).getListMeta().getItems().stream()
                .filter(c -> c instanceof ListColumnAp && ((ListColumnAp) c).getListFieldId().contains("."))
                .map(c -> c.getName() + " " + ((ListColumnAp) c).getColumnOrderAndFilter()).collect(Collectors.toList());
    }

    @Test
    void theListDeletesOneModelAtATimeAfterAWarning() throws IOException {
        String printed = FormRuns.run(FormRuns.sample("j34-index-model-list.json")).printed.toString();
        assertTrue(printed.contains("> select rows [3001,3002]\n> itemClick toolbarap.tbldel\n  invokeOperation delete\n"
                + "  showTipNotification 请选择单条数据进行操作。"), printed);
        assertTrue(printed.contains("> select rows [3001]\n> itemClick toolbarap.tbldel\n  invokeOperation delete\n"
                + "  showConfirm 删除选中的1条记录后将无法恢复，确定要删除该记录吗？"), printed);
    }
}
