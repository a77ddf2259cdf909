// Stand-in for the Kingdee Cosmic platform's FormShowParameter: what form to show, for which application, in which
// status, how, with which custom parameters, and whom to call back when it closes.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String caption;
    private boolean showTitle = true;
    private String pageId;
    private String parentPageId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The id of the page the form is shown in, given when first asked (a plug-in may keep it before showing it). */
    public String getPageId() {
        if (pageId == null) {
            pageId = "page-" + java.util.UUID.randomUUID();
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(formId));
        sb.append(" (").append(openStyle.getShowType());
        if (closeCallBack != null) {
            sb.append(", callback ").append(closeCallBack.getActionId());
        }
        sb.append(')');
        if (!customParams.isEmpty()) {
            sb.append(' ').append(customParams);
        }
        return sb.toString();
    }
}
