// Stand-in for the Kingdee Cosmic platform's AppInfo: an installed application (row of bos_devportal_bizapp).
package kd.bos.entity;

public class AppInfo {

    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    /** The application's id (as getId). */
    public String getAppId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
