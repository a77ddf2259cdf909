// Stand-in for the Kingdee Cosmic platform's ReportColumnGroup: a multi-level report column head over its child columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
