// Stand-in for the Kingdee Cosmic platform's AbstractReportColumn: a report column's caption and visibility.
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString caption;
    private boolean hide;
    private boolean hideSingleColumnRow;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** Whether a head over a single column row is hidden. */
    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
