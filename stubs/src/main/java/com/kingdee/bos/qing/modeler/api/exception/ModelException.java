// Stand-in for the Qing modeler API's ModelException: a value that does not fit a model field.
package com.kingdee.bos.qing.modeler.api.exception;

public class ModelException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModelException(String message) {
        super(message);
    }
}
