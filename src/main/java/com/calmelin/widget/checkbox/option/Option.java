/*
 * Holds one selectable item's display text and its checked flag. The flag starts false and changes
 * only through setChecked or toggle.
 */
package com.calmelin.widget.checkbox.option;

public class Option {

    private boolean enabled=true;
    private boolean checked;
    private CharSequence text;

    public Option() {
    }

    public Option(CharSequence text) {
        this.text = text;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }


    public boolean isChecked() {
        return checked;
    }

    /**
     * 选项切换
     */
    public void toggle(){
        checked = !checked;
    }


    public CharSequence getText() {
        return text;
    }

}
