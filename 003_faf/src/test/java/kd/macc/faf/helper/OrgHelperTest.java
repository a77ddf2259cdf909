package kd.macc.faf.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;

/** Which permission item FAF forms and lists check, and in which organisations a user may work. */
class OrgHelperTest {

    private static final long USER = 7L;

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        RequestContext.get().setCurrUserId(USER);
    }

    private static void save(String entity, Object... fieldValues) {
        DynamicObject row = MemoryStore.newRow(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        MemoryStore.get().save(entity, row);
    }

    private static void grant(String entity, String permItem, long org) {
        save("perm_userperm", "user", USER, "entity", entity, "permitem", permItem, "org", org);
    }

    @Test
    void formsCheckTheQueryItemWhenViewingAndTheAddNewItemOtherwise() {
        grant("pa_dimension", "47150e89000000ac", 0L); // 查询
        FormShowParameter bill = new FormShowParameter();
        bill.setStatus(OperationStatus.VIEW);
        assertTrue(OrgHelper.checkPermission(bill, "pa_dimension"));
        bill.setStatus(OperationStatus.ADDNEW);
        assertFalse(OrgHelper.checkPermission(bill, "pa_dimension"));

        assertTrue(OrgHelper.checkPermission(new ListShowParameter(), "pa_dimension"));
        assertFalse(OrgHelper.checkPermission(new ListShowParameter(), "pa_measure"));
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setLookUp(true);
        assertTrue(OrgHelper.checkPermission(lookUp, "pa_measure"));
    }

    @Test
    void permittedOrgsFollowTheEntitysOwnPermissionItemAndSuperUsersHaveAll() {
        save("bos_devportal_bizapp", "id", "faf-app", "number", "faf");
        grant("pa_dataextracting", "2CI3NUT68N64", 101L);
        grant("pa_dataextracting", "47150e89000000ac", 102L); // 查询项不是数据抽取的权限项
        OrgHelper.PermOrgResult result = OrgHelper.getPermOrgSet("pa_dataextracting", null);
        assertFalse(result.hasAllOrgPerm());
        assertEquals(Collections.singleton(101L), result.getPermOrgs());

        save("bos_user", "id", USER, "issuperuser", true);
        assertTrue(OrgHelper.getPermOrgSet("pa_dataextracting", null).hasAllOrgPerm());
    }
}
