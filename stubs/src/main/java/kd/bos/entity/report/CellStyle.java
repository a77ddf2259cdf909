// Stand-in for the Kingdee Cosmic platform's report CellStyle: how a column's cells are aligned.
package kd.bos.entity.report;

import java.io.Serializable;

public class CellStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
