/*
 * Ranks the rows of a two-column table of contrast and actual values by how far each row's share
 * of the total moved, and picks the rows that explain the total change. preProcessData expands
 * each row into eight derived columns, and jSDivergence scores each row's share shift as its
 * surprise. analysisRootCause sorts rows by that score and keeps those that pass the two
 * thresholds. calculateDetailInfluence must run afterwards on the returned list, because it reads
 * the totalDiff that analysisRootCause stores on each item.
 */
package kd.macc.faf.algorithm.adtributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;

/**
 * 根因定位
 */
public class Adtributor {

    /**
     * Minimum absolute diff rate a row needs to be kept; null keeps every row.
     */
    private final Float diffRateThreshold;
    /**
     * Cumulative diff rate at which selection stops; null turns off both the early stop and the
     * empty-result rule. The one-argument constructor leaves it null.
     */
    private Float explainThreshold;

    public Adtributor(Float diffRateThreshold) {
        this.diffRateThreshold = diffRateThreshold;
    }

    public Adtributor(Float diffRateThreshold, Float explainThreshold) {
        this.diffRateThreshold = diffRateThreshold;
        this.explainThreshold = explainThreshold;
    }

    /**
     * Returns the chosen rows in descending surprise order, each with its original row index. It
     * returns an empty list when an explain threshold is set and the kept rows never reach it.
     */
    public List<DetailResult> analysisRootCause(float[][] sourceData) {

        // 预处理数据
        float[][] middleData = preProcessData(sourceData);
        // 存放结果
        List<DetailResult> result = new ArrayList<>(middleData.length);
        // These column positions must match the layout written by preProcessData.
        int diffColumn = 2;
        int diffRateColumn = 3;
        int surpriseColumn = 6;
        int indexColumn = 7;
        // 覆盖度
        float explains = 0;
        // 使用 surprise 降序排序
        Arrays.sort(middleData, (a, b) -> Float.compare(b[surpriseColumn], a[surpriseColumn]));
        try {
            for (float[] middleDatum : middleData) {
                //diffRateThreshold 可以为 null
                if (diffRateThreshold == null || Math.abs(middleDatum[diffRateColumn]) >= diffRateThreshold) {
                    // Signed rates are summed, so rows that change in opposite directions cancel
                    // in the coverage total, while the filter above tests the absolute rate.
                    explains += middleDatum[diffRateColumn];
                    DetailResult item = new DetailResult();
                    item.setIndex((int) middleDatum[indexColumn]);
                    item.setSurprise(middleDatum[surpriseColumn]);
                    item.setDiff(middleDatum[diffColumn]);
                    item.setDiffRate(middleDatum[diffRateColumn]);
                    result.add(item);
                    // Selection stops at the first row that brings coverage to the threshold, so
                    // no later, lower-surprise row is considered.
                    if (explainThreshold != null && explains >= explainThreshold) {
                        break;
                    }
                }
            }
            // If coverage is still short after every row, all picks are discarded.
            if (explainThreshold != null && explains < explainThreshold) {
                return new ArrayList<>(0);
            }
        } catch (Exception e) {
            // Any failure during selection is rethrown as a business exception that wraps the
            // cause.
            throw new KDBizException(new ErrorCode("", "adtributor analysisRootCause error"), e);

        }
        // totalDiff sums the diffs of the selected rows only, not of all rows;
        // calculateDetailInfluence branches on its sign.
        float totalDiff = 0;
        for (DetailResult detail : result) {
            totalDiff += detail.getDiff();
        }
        for (DetailResult detail : result) {
            detail.setTotalDiff(totalDiff);
        }
        return result;
    }

    /**
     * 影响度计算方法
     */
    public void calculateDetailInfluence(List<? extends DetailResult> resultList) {
        // Null or empty lists are left untouched.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }

        float positiveDiffSum = 0;
        float negativeDiffSum = 0;
        //计算所有的正或负的diff之和
        for (DetailResult result : resultList) {
            float diff = result.getDiff();
            // Zero diffs go to the negative sum, where they change nothing.
            if (diff > 0) {
                positiveDiffSum += diff;
            } else {
                negativeDiffSum += diff;
            }
        }
        for (int i = 0; i < resultList.size(); i++) {
            DetailResult result = resultList.get(i);
            float totalDiff = result.getTotalDiff();
            float diff = result.getDiff();
            // The item's totalDiff picks the scheme. If the total rose, rows moving with it get a
            // positive share of their own-sign sum and rows moving against it get a negative
            // share; if it fell, the signs flip. Example: diffs 30 and -10 with totalDiff 20 give
            // a positive sum of 30 and a negative sum of -10, so the influences are 1.0 and -1.0.
            if (totalDiff > 0) {
                if (diff > 0) {
                    // No zero guard is needed here, because a positive diff makes positiveDiffSum
                    // positive.
                    result.setInfluence(diff / positiveDiffSum);
                } else {
                    // negativeDiffSum is zero when every nonpositive diff is zero; influence is
                    // then set to 0 instead of dividing 0 by 0.
                    if (negativeDiffSum == 0) {
                        result.setInfluence(0);
                    } else {
                        result.setInfluence(-diff / negativeDiffSum);
                    }
                }
            } else {
                if (diff > 0) {
                    if (positiveDiffSum == 0) {
                        result.setInfluence(0);
                    } else {
                        result.setInfluence(-diff / positiveDiffSum);
                    }
                } else {
                    if (negativeDiffSum == 0) {
                        result.setInfluence(0);
                    } else {
                        result.setInfluence(diff / negativeDiffSum);
                    }
                }
            }
        }
    }

    /**
     * 预处理数据
     *
     * @param sourceData sourceData[0][0]=前期,sourceData[0][1]=基期;
     * @return float[i][] 分别对应 前期、后期、差异、差异率、前期 率、后期 率、意外度、index
     */
    private float[][] preProcessData(float[][] sourceData) {
        // Rejects null or empty input, and input whose first row is not two values wide; only the
        // first row's width is checked.
        if (sourceData == null || sourceData.length == 0) {
            throw new KDBizException("adtributor sourceData is null or empty");
        }
        if (sourceData[0].length != 2) {
            throw new KDBizException("adtributor sourceData must have two columns");
        }
        int contrastColumn = 0;
        int actualColumn = 1;
        int diffColumn = 2;
        int diffRateColumn = 3;
        int contrastRateColumn = 4;
        int actualRateColumn = 5;
        int surpriseColumn = 6;
        int indexColumn = 7;
        // Each output row has eight columns: the two inputs, then diff, diff rate, contrast share,
        // actual share, surprise and the original index.
        float[][] sourceDataCopy = new float[sourceData.length][sourceData[0].length + 6];
        float contrastSum = 0;
        float actualSum = 0;
        for (int i = 0; i < sourceData.length; i++) {
            contrastSum += sourceData[i][contrastColumn];
            actualSum += sourceData[i][actualColumn];
            sourceDataCopy[i][contrastColumn] = sourceData[i][contrastColumn];
            sourceDataCopy[i][actualColumn] = sourceData[i][actualColumn];
            sourceDataCopy[i][diffColumn] = sourceData[i][actualColumn] - sourceData[i][contrastColumn];
            sourceDataCopy[i][indexColumn] = i;
        }
        // Example: rows [10,20] and [30,30] give a contrast sum of 40, an actual sum of 50 and a
        // diffSum of 10. Row 0 gets diff 10, rate 1.0 and shares 0.25 and 0.4; row 1 gets diff 0,
        // rate 0 and shares 0.75 and 0.6.
        float diffSum = actualSum - contrastSum;
        // 遍历原始数据 获取差异率 前期 后期 意外度
        for (int i = 0; i < sourceData.length; i++) {
            // 差异率，差异 / =差异之和(分母无法获取)
            if (diffSum == 0) {
                // A zero total, here or in the two sums below, yields a rate of 0 instead of a
                // division by zero.
                sourceDataCopy[i][diffRateColumn] = 0;
            } else {
                sourceDataCopy[i][diffRateColumn] = sourceDataCopy[i][diffColumn] / diffSum;
            }
            // 前期差异率，前期 / =前期之和(分母无法获取)
            if (contrastSum == 0) {
                sourceDataCopy[i][contrastRateColumn] = 0;
            } else {
                sourceDataCopy[i][contrastRateColumn] = sourceDataCopy[i][contrastColumn] / contrastSum;
            }
            // 后期差异率，后期 / =后期之和(分母无法获取)
            if (actualSum == 0) {
                sourceDataCopy[i][actualRateColumn] = 0;
            } else {
                sourceDataCopy[i][actualRateColumn] = sourceDataCopy[i][actualColumn] / actualSum;
            }
            // 意外度
            sourceDataCopy[i][surpriseColumn] = jSDivergence(
                    sourceDataCopy[i][contrastRateColumn], sourceDataCopy[i][actualRateColumn]);
        }
        return sourceDataCopy;
    }

    /**
     * 计算意外度方法
     */
    private float jSDivergence(float p, float q) {
        // 这种情况的意外度被认为是0
        if (p == 0 && q == 0) {
            return 0;
        }
        // 按照公式 (p*log(2*p/p + q) + q*log((2*q/p + q)) / 2
        float numeratorP = 2 * p;
        float numeratorQ = 2 * q;
        // Each term weighs a share by log2 of its ratio to the mean of the two shares. Example: p
        // 0.25 and q 0.4 have a mean of 0.325; log2(0.769)≈-0.379 and log2(1.231)≈0.300, so the
        // result is (-0.095+0.120)/2≈0.0126.
        float denominator = p + q;
        // Reached only when the shares are opposite in sign and equal in size, since two zeros
        // already returned above.
        if (denominator == 0) {
            return 0;
        }
        return (p * log2(numeratorP / denominator) + (q * log2(numeratorQ / denominator))) / 2;
    }

    /**
     * 计算log以2为底的方法，内部采用以e为底的方法实现
     */
    private float log2(float x) {
        // A nonpositive argument contributes 0, not negative infinity or NaN.
        if (x <= 0) {
            return 0;
        }
        // Converts the natural log to base 2 by dividing by ln 2.
        return (float) (Math.log(x) / Math.log(2));
    }

}
