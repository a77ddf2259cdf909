/*
 * Checked exception whose message tells the user why a model lock attempt failed.
 */
package kd.macc.faf.bservice.lock;

public class LockException extends Exception{

    private static final long serialVersionUID = -6177541437934769176L;

    public LockException(String message) {
        super(message);
    }

}
