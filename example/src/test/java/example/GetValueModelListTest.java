package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;

/**
 * J38: the get-value model list (GetValueModelList) deletes one model at a time (with its table), and a model's
 * generated data list (GetValueModelDynamicMetaList) offers only the periods of the model's period dimension in its
 * period filter column.
 */
class GetValueModelListTest {

    static Start.Outcome run(String name) throws IOException {
        return Start.run(FormRuns.sample(name).toJSONString());
    }

    @Test
    void theListRefusesToDeleteTwoModelsAtOnceAndDeletesOneWithItsTable() throws IOException {
        String printed = run("j38-getvalue-model-list.json").printed.toString();
        assertTrue(printed.contains("showTipNotification 请选择单条数据进行操作。"), printed);
        assertNull(MemoryStore.get().load("faf_getvaluemodel", 5001L));
        assertNotNull(MemoryStore.get().load("faf_getvaluemodel", 5002L));
        assertFalse(MetadataDao.checkNumber("faf_gv01") || DB.exitsTable(DBRoute.of("fias"), "t_faf_gv01"));
        assertNull(MetadataDao.getIdByNumber("faf_gv01", MetaCategory.Form));
    }

    @Test
    void theDataListsPeriodColumnOffersTheModelsPeriodTypeWithoutAdjustingPeriods() throws IOException {
        String printed = run("j38-getvalue-model-data.json").printed.toString();
        assertTrue(printed.contains("> filter column period.name\n  filter column offers [701, 702]\n"), printed);
        assertTrue(printed.contains("> filter column org.name\n  filter column offers [100, 101]\n"), printed);
    }
}
