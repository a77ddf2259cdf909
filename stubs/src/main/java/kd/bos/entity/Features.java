// Stand-in for the Kingdee Cosmic platform's Features: whether a designed field takes part in import and export.
package kd.bos.entity;

public class Features {

    private boolean importable = true;
    private boolean exportable = true;

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
