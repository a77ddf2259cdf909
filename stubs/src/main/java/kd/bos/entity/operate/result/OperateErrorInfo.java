// Stand-in for the Kingdee Cosmic platform's OperateErrorInfo: a validation or operation error of one entity.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String message;
    private Object pkValue;
    private String title;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String title, String message, Object pkValue) {
        this.title = title;
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + ": ") + message;
    }
}
