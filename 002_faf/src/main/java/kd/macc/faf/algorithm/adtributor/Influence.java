/*
 * Plain holder for an influence value and a surprise value, with no logic beyond getters and
 * setters.
 */
package kd.macc.faf.algorithm.adtributor;

public class Influence {
    private float influence;
    private float surprise;

    public float getInfluence() {
        return influence;
    }

    public void setInfluence(float influence) {
        this.influence = influence;
    }

    public float getSurprise() {
        return surprise;
    }

    public void setSurprise(float surprise) {
        this.surprise = surprise;
    }

}
