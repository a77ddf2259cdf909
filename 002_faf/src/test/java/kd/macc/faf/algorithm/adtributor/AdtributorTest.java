package kd.macc.faf.algorithm.adtributor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdtributorTest {

    /** contrast, actual per member: unchanged, +100, -20 (total +80) */
    private static final float[][] DATA = {{100, 100}, {50, 150}, {80, 60}};

    @Test
    void ranksChangedMembersBySurpriseAndWeighsTheirInfluence() {
        Adtributor adtributor = new Adtributor(0.01F);
        List<DetailResult> results = adtributor.analysisRootCause(DATA);

        assertEquals(2, results.size());
        assertEquals(1, results.get(0).getIndex());
        assertEquals(2, results.get(1).getIndex());
        assertTrue(results.get(0).getSurprise() > results.get(1).getSurprise());
        assertEquals(1.25F, results.get(0).getDiffRate(), 1e-5);
        assertEquals(80F, results.get(0).getTotalDiff(), 1e-5);

        adtributor.calculateDetailInfluence(results);
        assertEquals(1F, results.get(0).getInfluence(), 1e-5);
        assertEquals(-1F, results.get(1).getInfluence(), 1e-5);
    }

    @Test
    void explainThresholdNotReachedGivesNoResult() {
        assertTrue(new Adtributor(0.01F, 2F).analysisRootCause(DATA).isEmpty());
        assertEquals(1, new Adtributor(0.01F, 1.2F).analysisRootCause(DATA).size());
    }
}
