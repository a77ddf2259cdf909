/*
 * Guards one get-value model, identified by its table number, with a distributed lock under the
 * key "macc/faf/getvmodel/<table number>". Callers create an instance and call tryLock, which
 * waits up to 1000. When it fails, tryLock throws LockException, and the message names what the
 * current holder is doing, taken from DLockInfo. Locks taken here are released by unlock, or by
 * close so that try-with-resources works. validLock only checks whether any lock exists for the
 * key, and forceUnlock releases the key by name.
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
import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;

public final class GetValueModelDLock implements AutoCloseable {

    private static final Log logger = LogFactory.getLog(GetValueModelDLock.class);

    private final GetValueModelBusinessDynamic businessDynamic;
    private final IndexModelLockType lockType;
    /**
     * Holds the locks acquired through this instance, so that unlock releases exactly those.
     */
    private final List<DLock> lockList;

    private GetValueModelDLock(GetValueModelBusinessDynamic businessDynamic, IndexModelLockType lockType) {
        this.businessDynamic = businessDynamic;
        this.lockType = lockType;
        this.lockList = new ArrayList<>();
    }

    public static GetValueModelDLock create(GetValueModelBusinessDynamic businessDynamic, IndexModelLockType lockType) {
        return new GetValueModelDLock(businessDynamic, lockType);
    }

    private String buildLockKey() {
        return String.format("macc/faf/getvmodel/%s", businessDynamic.getTableNumber());
    }

    /**
     * Uses the holder's description, or an empty string when no lock info is given.
     */
    private String buidlTip(DLockInfo lockByModel) {
        String lockDesc = "";
        if (lockByModel != null) {
            lockDesc = lockByModel.getDesc();
        }
        return String.format(ResManager.loadKDString("取值模型正在%s，请稍后重试。", "GetValueModelDLock_0",
                "macc-faf-business", new Object[0]), lockDesc);
    }

    /**
     * When equals is true, this is an exact key lookup. Otherwise it returns the first other key
     * that starts with searchKey; for example, ".../T1" would also match ".../T10". Both callers
     * shown here pass true.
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
        // The holder may release the lock between the failed try and this lookup. In that case the
        // generic message below is used.
        DLockInfo lockByModel = findLockByModel(lockKey, true);
        if (lockByModel != null) {
            throw new LockException(buidlTip(lockByModel));
        }
        throw new LockException(ResManager.loadKDString("未获取到取值模型的分布式锁，请稍后重试。",
                "GetValueModelDLock_1", "macc-faf-business", new Object[0]));
    }

    /**
     * Throws whenever lock info exists for the key, including a lock held through this same
     * instance.
     */
    public void validLock() throws LockException {
        String lockKey = buildLockKey();
        DLockInfo lockByModel = findLockByModel(lockKey, true);
        if (lockByModel != null) {
            throw new LockException(buidlTip(lockByModel));
        }
    }

    /**
     * A failure to unlock one lock is logged and does not stop the others from being released. The
     * list is not cleared afterwards.
     */
    public void unlock() {
        if (!lockList.isEmpty()) {
            for (DLock dLock : lockList) {
                try {
                    dLock.unlock();
                } catch (Exception ex) {
                    logger.error("faf.exception.getvmodel.unlock", ex);
                }
            }
        }
    }

    /**
     * Works on the key alone through DLock.forceUnlock, independent of lockList. Errors are
     * logged, not thrown.
     */
    public void forceUnlock() {
        try {
            String lockKey = buildLockKey();
            DLock.forceUnlock(new String[]{lockKey});
        } catch (Exception ex) {
            logger.error("faf.exception.getvmodel.forceUnlock", ex);
        }
    }

    @Override
    public void close() throws Exception {
        this.unlock();
    }

}
