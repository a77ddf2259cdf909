// Stand-in for the Kingdee Cosmic platform's AlgoXCallBack: told when an asynchronously committed job has run.
package kd.bos.algox;

public interface AlgoXCallBack {

    void onFinished();

    void onFailed(Exception e);
}
