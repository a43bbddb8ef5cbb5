/*
 * Inflates a title-plus-rule layout used as a list section header. It reports itself as never
 * clickable, enabled or checked, so a list treats it as a non-interactive row, and its Checkable
 * setters do nothing.
 */
package com.ebay.redlaser.uicomponents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;

public class ListSectionHeaderView extends LinearLayout implements Checkable {

	private TextView mTitleTextView;
    private View mHorizontalRule;

    public ListSectionHeaderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_section_title, this);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mHorizontalRule = findViewById(R.id.horizontal_rule);        
    }

	public boolean isClickable() {
		return false;
	}

	public boolean isEnabled() {
		return false;
	}

	public boolean isChecked() {
		return false;
	}

	public void setChecked(boolean checked) {
		//overriding; do nothing here
	}

	public void toggle() {
		//overriding; do nothing here
	}
	
	public void setTitle(String title) {
        mTitleTextView.setText(title);
    }
	
	public String getTitle() {
		// Casts the displayed text back to String, which relies on the title having been set as a
		// plain String through setTitle.
		return (String) mTitleTextView.getText();
	}

    /**
     * One color tints both the title text and the horizontal rule.
     */
    public void setColor(int color) {
    	mTitleTextView.setTextColor(color);
        mHorizontalRule.setBackgroundColor(color);
    }
}
