// Stand-in for the Kingdee Cosmic platform's IClientViewProxy: the form's channel to the client; here it records the
// control methods it is asked to call.
package kd.bos.form;

public interface IClientViewProxy {

    void preInvokeControlMethod(String key, String methodName, Object... args);

    /** Calls a control method on the client (recorded as preInvokeControlMethod is). */
    default void invokeControlMethod(String key, String methodName, Object... args) {
        preInvokeControlMethod(key, methodName, args);
    }

    /** Has the client run an action of the form (e.g. setting a text area's cursor), recorded as a control call is. */
    default void addAction(String actionName, Object param) {
        preInvokeControlMethod(null, actionName, param);
    }

    /** What the client posted of a control's state (e.g. its cursor); none here, where no client posts any. */
    default Object getViewState(String key) {
        return null;
    }
}
