// Stand-in for the Kingdee Cosmic platform's LicenseCheckResult: whether a licence check passed, its message, and the
// notice form to show instead when it did not.
package kd.bos.license.api;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;
    private String cancelFormShowParameter;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public void setCancelFormShowParameter(String cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
