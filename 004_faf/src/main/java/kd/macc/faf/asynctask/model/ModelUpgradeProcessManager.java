package kd.macc.faf.asynctask.model;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The progress of one model upgrade task: the rows moved so far by all its models (upgraded side by side) against the
 * rows all of them have to move, in percent.
 */
public class ModelUpgradeProcessManager {

    private final int totalCount;
    private final AtomicInteger doneCount = new AtomicInteger();

    private ModelUpgradeProcessManager(int totalCount) {
        this.totalCount = totalCount;
    }

    public static ModelUpgradeProcessManager getInstance(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
        int total = 0;
        for (ModelUpgradeModelDTO modelDTO : modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
            total += modelDTO.getUpgradeTotalCount();
        }
        return new ModelUpgradeProcessManager(total);
    }

    /** Adds the rows just moved and returns the progress of the whole task in percent (0..100). */
    public int addAndGetProgress(int count) {
        int done = doneCount.addAndGet(count);
        return totalCount <= 0 ? 100 : (int) Math.min(100L, done * 100L / totalCount);
    }
}
