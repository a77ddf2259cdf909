// Stand-in for the Kingdee Cosmic platform's EntityNotExistsException: a query named an entity that has no metadata.
package kd.bos.orm.query;

public class EntityNotExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityNotExistsException(String entityName) {
        super("entity not exists: " + entityName);
    }
}
