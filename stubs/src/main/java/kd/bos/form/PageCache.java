// Stand-in for the Kingdee Cosmic platform's page cache: a map per shown page.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final String pageId;
    private final Map<String, String> values = new HashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void saveChanges() {
    }
}
