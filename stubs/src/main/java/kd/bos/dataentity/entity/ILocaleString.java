// Stand-in for the Kingdee Cosmic platform's ILocaleString: a text per language (language -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    String getLocaleValue_en();

    void setLocaleValue_zh_CN(String value);
}
