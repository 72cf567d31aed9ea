// Stand-in for the Kingdee platform's StyleCss: the size of a form that opens.
package kd.bos.form;

public class StyleCss {

    private String width;

    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
