// Stand-in for the Kingdee Cosmic platform's ReportColumn: a report column bound to a field (key, type, base entity,
// number scale and display options).
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private String fieldType;
    private String entityId;
    private int scale;
    private boolean zeroShow;
    private boolean noDisplayScaleZero;
    private boolean hyperlink;
    private int checkBoxReportShowStyle;
    private CellStyle style;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setStyle(CellStyle style) {
        this.style = style;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    /** A column showing rows of that base entity (by the id in the field). */
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.setEntityId(entityId);
        return column;
    }
}
