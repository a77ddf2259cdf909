// Stand-in for the Kingdee Cosmic platform's OpenStyle: how a form is opened (show type, target container, size).
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
