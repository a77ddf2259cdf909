// Stand-in for the Kingdee Cosmic platform's IQingDataProvider: gives Qing (light analysis) the columns and the rows
// of a page's data.
package kd.bos.entity.qing;

public interface IQingDataProvider {

    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);

    /** A tag keeping the page's schema apart from others of the same provider; none unless a provider gives one. */
    default String getSchemaAdditionalTag(String pageId) {
        return null;
    }

    String getFilterParameter();

    void setFilterParameter(String filterParameter);

    /** Frees what the provider holds for the page. */
    default void dispose() {
    }
}
