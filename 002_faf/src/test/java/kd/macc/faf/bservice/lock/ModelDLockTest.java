package kd.macc.faf.bservice.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;

/** Index models and get-value models are locked by their data table: one holder at a time, telling the others what it does. */
class ModelDLockTest {

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
    }

    private static DynamicObject model(String entity, String tablenumber) {
        DynamicObject row = MemoryStore.newRow(entity);
        row.set("name", "model " + tablenumber);
        row.set("tablenumber", tablenumber);
        MemoryStore.get().save(entity, row);
        return row;
    }

    @Test
    void anIndexModelRefusesASecondHolderUntilTheFirstLetsGo() throws LockException {
        IndexModelBusinessDynamic model = IndexModelBusinessDynamic.create(model("faf_indexmodel", "001"));
        IndexModelBusinessDynamic other = IndexModelBusinessDynamic.create(model("faf_indexmodel", "002"));
        IndexModelDLock syncing = IndexModelDLock.create(model, IndexModelLockType.LOCK_SYNCDATA);
        IndexModelDLock saving = IndexModelDLock.create(model, IndexModelLockType.LOCK_SAVE_MODEL);

        assertTrue(syncing.tryLock());
        LockException refused = assertThrows(LockException.class, saving::tryLock);
        assertEquals("指标模型正在数据获取，请稍后重试。", refused.getMessage());
        assertThrows(LockException.class, saving::validLock);
        assertTrue(IndexModelDLock.create(other, IndexModelLockType.LOCK_SAVE_MODEL).tryLock());

        syncing.unlock();
        saving.validLock();
        assertTrue(saving.tryLock());
        saving.unlock();
    }

    @Test
    void aGetValueModelRefusesASecondHolderUntilTheFirstLetsGo() throws LockException {
        GetValueModelBusinessDynamic model = GetValueModelBusinessDynamic.create(model("faf_getvaluemodel", "g01"));
        GetValueModelDLock saving = GetValueModelDLock.create(model, IndexModelLockType.LOCK_SAVE_MODEL);
        GetValueModelDLock syncing = GetValueModelDLock.create(model, IndexModelLockType.LOCK_SYNCDATA);

        assertTrue(saving.tryLock());
        LockException refused = assertThrows(LockException.class, syncing::tryLock);
        assertEquals("取值模型正在保存模型，请稍后重试。", refused.getMessage());

        saving.unlock();
        assertTrue(syncing.tryLock());
        syncing.unlock();
    }
}
