/*
 * Filter that drops rows already marked with a given condition ID. A row's _markpass_tag field
 * holds a serialized LongIdSet; the row is kept unless that set contains the condition ID, and it
 * is also kept when the layout has no such field or the value is empty.
 */
package kd.macc.faf.dataquery.func;

import java.io.IOException;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.framework.gray.LongIdSet;
import kd.bos.framework.gray.LongIdSetFactory;

public class DataDetailFilterFunction extends FilterFunction {

    private static final long serialVersionUID = -6394808239929873224L;

    private final Long conditionId;

    public DataDetailFilterFunction(RowMeta rowMeta, Long conditionId) {
        this.sourceRowMeta = rowMeta;
        this.conditionId = conditionId;
    }

    @Override
    public boolean test(Row row) {
        // The lookup with false returns -1 when the field is missing, which this check relies on
        // so data sets without the tag pass through unchanged.
        if (sourceRowMeta.getFieldIndex("_markpass_tag", false) != -1) {
            String markPass = row.getString(sourceRowMeta.getFieldIndex("_markpass_tag"));
            // 标记位中已包含该过滤条件ID的行被过滤掉
            if (StringUtils.isNotEmpty(markPass)) {
                try {
                    // A failed deserialization is rethrown as KDBizException carrying only the
                    // message, so the row is neither kept nor dropped silently.
                    LongIdSet longIdSet = LongIdSetFactory.deSeriablize(markPass);
                    if (!longIdSet.exist(conditionId)) {
                        return true;
                    }
                    return false;
                } catch (IOException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        return true;
    }
}
