// Stand-in for the Kingdee Cosmic platform's LocaleString: a text per language, zh_CN by default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The text in one language (e.g. "zh_CN"). */
    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ls = new LocaleString();
        ls.putAll(map);
        return ls;
    }

    public String getLocaleValue() {
        String v = get(DEFAULT);
        return v != null ? v : values().stream().findFirst().orElse(null);
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(DEFAULT);
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public String getLocaleValue_en() {
        return get("en_US");
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
