/*
 * Takes distributed locks on an analysis model, either one lock for the whole model or one lock
 * for each organization and period pair, and turns any conflict into a LockException that carries
 * the holder's description. Callers build an instance with create, may add ids with
 * setOrgAndPeriod, then call lock and later unlock. Every key begins with a prefix built from the
 * model's primary key, so the whole-model key is a prefix of each org-period key. Exact and prefix
 * searches over all current lock info let each mode find locks held in the other mode. The locks
 * taken are kept in lockList so that unlock releases exactly those.
 */
package kd.macc.faf.bservice.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ModelDLock {

    private static final Log logger = LogFactory.getLog(ModelDLock.class);

    /** 分析模型 **/
    private final DynamicObject model;

    /** 锁标志 **/
    private final ModelLockType modelLockType;

    /** 组织列表 **/
    private final Set<Long> orgIds;

    /** 核算期列表 **/
    private final Set<Long> periodIds;

    /**
     * Locks taken by the latest lock call. It stays null until lock runs, and then unlock falls
     * back to force-unlocking rebuilt keys.
     */
    private List<DLock> lockList;

    private ModelDLock(DynamicObject model, ModelLockType modelLockType) {
        super();
        this.model = model;
        this.modelLockType = modelLockType;
        this.orgIds = new HashSet<>();
        this.periodIds = new HashSet<>();
    }

    public static ModelDLock create(DynamicObject model, ModelLockType modelLockType) {
        return new ModelDLock(model, modelLockType);
    }

    /**
     * Adds to the existing sets, so repeated ids collapse. If either set is still empty when lock
     * or unlock runs, both work on the whole model, so call this before lock.
     */
    public void setOrgAndPeriod(Collection<Long> org, Collection<Long> periodIds) {
        this.orgIds.addAll(org);
        this.periodIds.addAll(periodIds);
    }

    /**
     * A fresh list is made on each call, so locks from an earlier call on this instance are no
     * longer tracked.
     */
    public void lock() throws LockException {
        lockList = new ArrayList<>();
        if (this.orgIds.isEmpty() || this.periodIds.isEmpty()) {
            lockModel();
        } else {
            lockModelOrgPeriod();
        }
    }

    /**
     * For model pk 100, org 7 and period 3 this gives "fi/pa/m/100_7_3", which starts with the
     * whole-model key "fi/pa/m/100".
     */
    private String buildLockKey(Long org, Long period) {
        return String.format("fi/pa/m/%s_%s_%s", model.getPkValue(), org, period);
    }

    private String buildLockKey() {
        return String.format("fi/pa/m/%s", model.getPkValue());
    }

    /**
     * A null info fills the message with an empty description.
     */
    private String buidlTip(DLockInfo lockByModel) {
        String lockDesc = "";
        if (lockByModel != null) {
            lockDesc = lockByModel.getDesc();
        }

        return String.format(ResManager.loadKDString("分析模型正在%s，请稍后重试。", "ModelDLock_0", "macc-faf-common"), lockDesc);
    }

    /**
     * With equals set this is a plain key lookup. Otherwise it returns the first key that starts
     * with searchKey but is not equal to it, that is, a finer lock under the same prefix. The
     * map's iteration order picks the match when there are several, and null means none was found.
     */
    private DLockInfo findLockByModel(String searchKey, boolean equals) {
        Map<String, DLockInfo> allLockInfo = DLock.getAllLockInfo();
        if (equals) {
            return allLockInfo.get(searchKey);
        } else {
            Set<Entry<String, DLockInfo>> entries = allLockInfo.entrySet();
            for (Entry<String, DLockInfo> entry : entries) {
                String key = entry.getKey();
                if (!key.equals(searchKey) && key.startsWith(searchKey)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private void lockModelOrgPeriod() throws LockException {
        for (Long orgId : orgIds) {
            for (Long periodId : periodIds) {
                String lockKey = buildLockKey(orgId, periodId);
                DLock dLock = DLock.create(lockKey, modelLockType.getDesc());
                // If any pair fails, everything taken so far is released before the exception, so
                // a failed lock call leaves no partial set held.
                if (dLock.tryLock(1000)) {
                    lockList.add(dLock);
                } else {
                    unlock();
                    DLockInfo lockByModel = findLockByModel(lockKey, true);
                    if (lockByModel != null) {
                        throw new LockException(buidlTip(lockByModel));
                    } else {
                        throw new LockException(
                            ResManager.loadKDString("未获取到分析模型的分布式锁，请稍后重试。", "ModelDLock_1", "macc-faf-common"));
                    }
                }
            }
        }

        // Even after all pairs are held, an existing whole-model lock still blocks the work, so
        // the pair locks are released again and the holder is reported.
        String lockKey = buildLockKey();
        DLockInfo lockByModel = findLockByModel(lockKey, true);
        if (lockByModel != null) {
            unlock();
            throw new LockException(buidlTip(lockByModel));
        }

    }

    private void lockModel() throws LockException {
        String lockKey = buildLockKey();
        DLock dLock = DLock.create(lockKey, modelLockType.getDesc());
        if (dLock.tryLock(1000)) {
            lockList.add(dLock);
            // After taking the whole-model key, any org-period lock under the same prefix means
            // another task is working on part of the model, so the new lock is released and the
            // conflict is reported.
            DLockInfo lockByModel = findLockByModel(lockKey, false);
            if (lockByModel != null) {
                unlock();
                throw new LockException(buidlTip(lockByModel));
            }

        } else {
            // Only an exact lookup is made here, so the message names the holder of the
            // whole-model key. If that holder is not found, a generic retry message is used.
            DLockInfo lockByModel = findLockByModel(lockKey, true);
            if (lockByModel != null) {
                throw new LockException(buidlTip(lockByModel));
            } else {
                throw new LockException(
                    ResManager.loadKDString("未获取到分析模型的分布式锁，请稍后重试。", "ModelDLock_1", "macc-faf-common"));
            }
        }

    }

    public void unlock() {

        // lockList is null only when lock was never called. In that case the keys this
        // configuration would use are rebuilt and force-unlocked by name.
        if (lockList == null) {
            if (this.orgIds.isEmpty() || this.periodIds.isEmpty()) {
                DLock.forceUnlock(buildLockKey());
            } else {
                for (Long orgId : orgIds) {
                    for (Long periodId : periodIds) {
                        String lockKey = buildLockKey(orgId, periodId);
                        DLock.forceUnlock(lockKey);
                    }
                }

            }

        } else {
            for (DLock lock : lockList) {
                if (lock != null) {
                    // Each failure is logged and skipped so that the remaining locks are still
                    // released.
                    try {
                        lock.unlock();
                    } catch (Exception ex) {
                        logger.error("[faf],DLock unlock", ex);
                    }
                }
            }
        }

    }

    public boolean existLock() {
        // This is a prefix search, so it is true only when some org-period lock exists for this
        // model. A whole-model lock held under the exact key does not count.
        DLockInfo lockByModel = findLockByModel(buildLockKey(), false);
        if (lockByModel != null) {
            return true;
        }
        return false;
    }
}
