// Stand-in for the Kingdee platform's Label.
package kd.bos.form.control;

public class Label extends Control {

    public Label(String key) {
        super(key);
    }

    private String text;

    public void setText(String text) {
        this.text = text;
    }
}
