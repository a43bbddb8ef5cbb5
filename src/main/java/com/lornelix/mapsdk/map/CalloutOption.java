package com.lornelix.mapsdk.map;

/**
 * One row of a callout's option list: its text and, when checkable, its checked state.
 */
public class CalloutOption {

    private CharSequence text;
    private boolean checkable;
    private boolean checked;

    public void setText(CharSequence text) {
        this.text = text;
    }

    public CharSequence getLabel() {
        return text;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
