/*
 * Reads and writes the comma-wrapped mark codes kept in the marks field of one pa_analysismodel
 * record. exists queries the field, and add loads the record, appends the code and saves it inside
 * a transaction. addIfAbsent runs an upgrade function first and records the mark only when the
 * upgrade returns true, so a mark records that the upgrade has been applied to the model.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ModelMarks {
    private static final Log logger = LogFactory.getLog(ModelMarks.class);

    private final Long modelId;

    public ModelMarks(Long modelId) {
        Assert.notNull(modelId, "analysis model id must not be null");
        this.modelId = modelId;
    }

    /**
     * Produces ",A," from the single DIMHASHV1 code.
     */
    public static String defaultMarks() {
        return marksToString(Collections.singletonList(ModelMarkEnum.DIMHASHV1.getCode()));
    }

    /**
     * Returns false when no model row matches the id.
     */
    public boolean exists(ModelMarkEnum mark) {
        Assert.notNull(mark, "mark must not be null");
        QFilter idFilter = new QFilter("id", "=", modelId);
        DynamicObject analysisModel = QueryServiceHelper.queryOne("pa_analysismodel", "marks", idFilter.toArray());
        if (analysisModel == null) {
            return false;
        }
        List<String> existMarks = parseMarks(analysisModel.getString("marks"));
        return existMarks.contains(mark.getCode());
    }

    /**
     * Saves only when the code is missing, so duplicates are never written. Load or save errors
     * are logged and the transaction is marked for rollback instead of being thrown, so callers
     * cannot see a failure.
     */
    public void add(ModelMarkEnum mark) {
        Assert.notNull(mark, "mark must not be null");
        try (TXHandle handle = TX.required("pa_analysismodel")) {
            try {
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel", "marks");
                List<String> existMarks = parseMarks(analysisModel.getString("marks"));
                if (!existMarks.contains(mark.getCode())) {
                    existMarks.add(mark.getCode());
                    String newMarks = marksToString(existMarks);
                    analysisModel.set("marks", newMarks);
                    SaveServiceHelper.save(new DynamicObject[]{analysisModel});
                }
            } catch (Throwable saveError) {
                logger.error("add mark error", saveError);
                handle.markRollback();
            }
        }
    }

    /**
     * The upgrade is skipped when the mark already exists. exists and add run as separate queries,
     * not within one transaction.
     */
    public void addIfAbsent(ModelMarkEnum mark, IModelMarkUpgrade upgradeFunction) {
        Assert.notNull(mark, "upgrade function must not be null");
        if (!exists(mark) && upgradeFunction.upgrade(modelId)) {
            add(mark);
        }
    }

    /**
     * Splitting ",A,B," yields "", "A" and "B", and the blank filter drops the empty piece,
     * leaving [A, B].
     */
    private List<String> parseMarks(String marks) {
        if (StringUtils.isEmpty(marks)) {
            return new ArrayList<String>(0);
        }
        return Arrays.stream(marks.split(",")).filter(t -> !StringUtils.isBlank(t)).collect(Collectors.toList());
    }

    // Marks are stored comma-wrapped, e.g. ",A,B,"
    private static String marksToString(List<String> marks) {
        // An empty list is stored as an empty string, which parseMarks reads back as having no
        // marks.
        if (CollectionUtils.isEmpty(marks)) {
            return "";
        }
        return "," + String.join(",", marks) + ",";
    }
}
