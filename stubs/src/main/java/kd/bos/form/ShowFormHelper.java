// Stand-in for the Kingdee Cosmic platform's ShowFormHelper: facts about a form being shown.
package kd.bos.form;

public class ShowFormHelper {

    /** The application the shown form belongs to (as its show parameter carries it). */
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId();
    }
}
