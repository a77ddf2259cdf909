package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/** J42: role index libraries (faf_role_indexlib) with RoleIndexLibFormPlugin. */
class RoleIndexLibTest {

    @Test
    void indexF7HidesTheIndexesAlreadyListed() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j42-role-indexlib-f7.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("f7 offers [12, 13]"));
        assertTrue(printed.contains("11 is not offered"));
        IDataModel model = FormRuns.view(outcome).getModel();
        assertEquals(13L, ((DynamicObject) model.getValue("agentindex", 1)).getPkValue());
    }
}
