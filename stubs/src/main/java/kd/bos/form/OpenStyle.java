// Stand-in for the Kingdee platform's OpenStyle: how and how large a form opens.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    private String targetKey;

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
