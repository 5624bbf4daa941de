// Stand-in for the Kingdee platform's Label: a text shown on a form.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public Label(String key) {
        this.key = key;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
