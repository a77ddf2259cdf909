/*
 * Carries one row chosen by Adtributor: its original row index, surprise, diff and diff rate. It
 * also holds the selection's total diff, set by analysisRootCause, and the influence that
 * calculateDetailInfluence fills in later.
 */
package kd.macc.faf.algorithm.adtributor;

public class DetailResult {

    /**
     * Position of the row in the array passed to analysisRootCause; it survives the sort.
     */
    private int index;
    private float surprise;
    private float diff;
    private float diffRate;
    private float influence;
    /**
     * Holds the same value on every item of one result list.
     */
    private float totalDiff;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getSurprise() {
        return surprise;
    }

    public void setSurprise(float surprise) {
        this.surprise = surprise;
    }

    public float getDiff() {
        return diff;
    }

    public void setDiff(float diff) {
        this.diff = diff;
    }

    public float getDiffRate() {
        return diffRate;
    }

    public void setDiffRate(float diffRate) {
        this.diffRate = diffRate;
    }

    public float getInfluence() {
        return influence;
    }

    public void setInfluence(float influence) {
        this.influence = influence;
    }

    public float getTotalDiff() {
        return totalDiff;
    }

    public void setTotalDiff(float totalDiff) {
        this.totalDiff = totalDiff;
    }
}
