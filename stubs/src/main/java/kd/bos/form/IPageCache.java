// Stand-in for the Kingdee Cosmic platform's IPageCache: string values kept for one shown page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();

    /** Writes the changes through; the stand-in's cache is the map itself, so there is nothing left to write. */
    void saveChanges();
}
