// Stand-in for the Kingdee Cosmic platform's Lang: the languages texts are kept in.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of that name (e.g. "zh_CN"). */
    public static Lang from(String name) {
        return Lang.valueOf(name);
    }

    /** The language of the current request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
