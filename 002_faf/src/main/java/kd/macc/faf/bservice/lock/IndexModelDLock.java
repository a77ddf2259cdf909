/*
 * Guards one index model, identified by its table number, with a distributed lock under the key
 * "macc/faf/im/<table number>". The flow is create, then tryLock with a wait of 1000, then unlock.
 * The lock description comes from the IndexModelLockType, so competing callers see why the model
 * is busy in the LockException message. The class is not AutoCloseable, so callers must call
 * unlock themselves, typically in a finally block. validLock only checks whether a lock exists,
 * and forceUnlock clears the key without using lockList.
 */
package kd.macc.faf.bservice.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;

public final class IndexModelDLock {

    private static final Log logger = LogFactory.getLog(IndexModelDLock.class);

    private final IndexModelBusinessDynamic indexModel;
    private final IndexModelLockType lockType;
    /**
     * Locks acquired through tryLock on this instance. Only these are released by unlock.
     */
    private final List<DLock> lockList;

    private IndexModelDLock(IndexModelBusinessDynamic indexModel, IndexModelLockType lockType) {
        this.indexModel = indexModel;
        this.lockType = lockType;
        this.lockList = new ArrayList<>();
    }

    public static IndexModelDLock create(IndexModelBusinessDynamic indexModel, IndexModelLockType lockType) {
        return new IndexModelDLock(indexModel, lockType);
    }

    private String buildLockKey() {
        return String.format("macc/faf/im/%s", indexModel.getTableNumber());
    }

    private String buidlTip(DLockInfo lockByModel) {
        String lockDesc = "";
        if (lockByModel != null) {
            lockDesc = lockByModel.getDesc();
        }
        return String.format(ResManager.loadKDString("指标模型正在%s，请稍后重试。", "IndexModelDLock_0",
                "macc-faf-business", new Object[0]), lockDesc);
    }

    /**
     * An exact lookup when equals is true. A prefix search would also match longer table numbers
     * that begin with the same text.
     */
    private DLockInfo findLockByModel(String searchKey, boolean equals) {
        Map<String, DLockInfo> allLockInfo = DLock.getAllLockInfo();
        if (equals) {
            return allLockInfo.get(searchKey);
        } else {
            Set<Map.Entry<String, DLockInfo>> entries = allLockInfo.entrySet();
            for (Map.Entry<String, DLockInfo> entry : entries) {
                String key = entry.getKey();
                if (!key.equals(searchKey)) {
                    if (key.startsWith(searchKey)) {
                        return entry.getValue();
                    }
                }
            }
        }
        return null;
    }

    public boolean tryLock() throws LockException {
        String lockKey = buildLockKey();
        DLock dLock = DLock.create(lockKey, lockType.getDesc());
        if (dLock.tryLock(1000L)) {
            lockList.add(dLock);
            return true;
        }
        // If the holder has already released the lock, no info is found, and the generic message
        // is thrown instead.
        DLockInfo lockByModel = findLockByModel(lockKey, true);
        if (lockByModel != null) {
            throw new LockException(buidlTip(lockByModel));
        }
        throw new LockException(ResManager.loadKDString("未获取到指标模型的分布式锁，请稍后重试。",
                "IndexModelDLock_1", "macc-faf-business", new Object[0]));
    }

    /**
     * Any existing lock info for the key fails this check, whichever instance took it.
     */
    public void validLock() throws LockException {
        String lockKey = buildLockKey();
        DLockInfo lockByModel = findLockByModel(lockKey, true);
        if (lockByModel != null) {
            throw new LockException(buidlTip(lockByModel));
        }
    }

    /**
     * Each failed unlock is logged so the rest still run. Entries stay in the list.
     */
    public void unlock() {
        if (!lockList.isEmpty()) {
            for (DLock dLock : lockList) {
                try {
                    dLock.unlock();
                } catch (Exception ex) {
                    logger.error("faf.exception.indexmodel.unlock", ex);
                }
            }
        }
    }

    /**
     * Exceptions are only logged, so the caller cannot tell whether the key was cleared.
     */
    public void forceUnlock() {
        try {
            String lockKey = buildLockKey();
            DLock.forceUnlock(new String[]{lockKey});
        } catch (Exception ex) {
            logger.error("faf.exception.indexmodel.forceUnlock", ex);
        }
    }
}
