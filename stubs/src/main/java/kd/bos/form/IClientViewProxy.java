// Stand-in for the Kingdee Cosmic platform's IClientViewProxy: the form's channel to the client; here it records the
// control methods it is asked to call.
package kd.bos.form;

public interface IClientViewProxy {

    void preInvokeControlMethod(String key, String methodName, Object... args);
}
