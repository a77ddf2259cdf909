// Stand-in for the Kingdee Cosmic platform's MetadataReader: reads metadata listings.
package kd.bos.metadata.dao;

public class MetadataReader {

    /** The number of the entity with that metadata id, or null. */
    public String getEntityNumberById(String entityId) {
        return MetadataDao.getNumberById(entityId);
    }
}
