/*
 * Map step that records a condition ID in each row's _markpass_tag field, the counterpart of the
 * filter that later drops rows whose tag holds that ID. The tag is a serialized LongIdSet: an
 * empty tag is replaced with a set holding only this ID, a non-empty tag gets the ID added unless
 * it is already there, and rows are returned unchanged when the layout has no tag field.
 */
package kd.macc.faf.dataquery.func;

import java.io.IOException;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.framework.gray.LongIdSet;
import kd.bos.framework.gray.LongIdSetFactory;

public class DataDetailMarkPassMapFunction extends MapFunction {

    private static final long serialVersionUID = -2967331791052499516L;

    private final Long conditionId;

    /**
     * Resolved once in the constructor; -1 means the field is absent and map returns each row as
     * it came.
     */
    private final Integer markPassIndex;

    private final String idSetSer;


    public DataDetailMarkPassMapFunction(RowMeta rowMeta, Long conditionId) {
        this.sourceRowMeta = rowMeta;
        this.conditionId = conditionId;
        markPassIndex = rowMeta.getFieldIndex("_markpass_tag", false);
        // The single-ID set is serialized once up front so rows with an empty tag reuse the same
        // string instead of serializing per row.
        LongIdSet longIdSet = LongIdSetFactory.createLong();
        longIdSet.add(conditionId);
        try {
            idSetSer = LongIdSetFactory.seriablize(longIdSet);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public RowX map(RowX rowX) {
        if (markPassIndex != -1) {
            String markPass = rowX.getString(markPassIndex);
            if (StringUtils.isNotEmpty(markPass)) {
                try {
                    LongIdSet longIdSet = LongIdSetFactory.deSeriablize(markPass);
                    // The tag is rewritten only when the ID is missing, so marking the same
                    // condition twice leaves the tag unchanged.
                    if (!longIdSet.exist(conditionId)) {
                        longIdSet.add(conditionId);
                        String idSer = LongIdSetFactory.seriablize(longIdSet);
                        rowX.set(markPassIndex, idSer);
                    }
                } catch (IOException e) {
                    throw new KDBizException(e.getMessage());
                }
            } else {
                rowX.set(markPassIndex, idSetSer);
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

}
