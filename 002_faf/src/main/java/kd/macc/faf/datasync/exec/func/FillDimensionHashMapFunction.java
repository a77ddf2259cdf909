/*
 * Fills the "dimhash" column of each row when it is blank. The hash is computed by
 * AnalysisModelHashUtil.calculateDimHash from the listed dimension columns. Non-blank hashes are
 * kept, and rows are changed in place with the layout unchanged.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.faf.util.AnalysisModelHashUtil;

public class FillDimensionHashMapFunction extends MapFunction {

    private static final long serialVersionUID = 5702229097907899630L;
    private final RowMeta rowMeta;
    private final int hashIndex;
    private final List<Integer> dimensionIndexs;

    public FillDimensionHashMapFunction(RowMeta rowMeta, List<String> dimensions) {
        this.rowMeta = rowMeta;
        // map acts only when this index is greater than zero, so a dimhash column at position 0 is
        // never filled.
        this.hashIndex = rowMeta.getFieldIndex("dimhash", false);
        this.dimensionIndexs = new ArrayList<>(dimensions.size());

        for (String dimension : dimensions) {
            // Positions follow the order of dimensions and are handed to the hash in that order.
            dimensionIndexs.add(rowMeta.getFieldIndex(dimension, false));
        }
    }

    @Override
    public RowX map(RowX rowX) {
        if (this.hashIndex > 0) {
            String hashV = rowX.getString(this.hashIndex);

            if (StringUtils.isBlank(hashV)) {

                // Only blank hashes are computed, so a value already present is never replaced.
                rowX.set(this.hashIndex, AnalysisModelHashUtil.calculateDimHash(rowX, this.dimensionIndexs));
            }
        }


        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
