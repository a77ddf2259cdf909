// Stand-in for the Kingdee Cosmic platform's NoSuchPropertyException: a query named a property its entity lacks.
package kd.bos.orm.query;

public class NoSuchPropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException(String entityName, String property) {
        super("entity " + entityName + " has no property " + property);
    }
}
