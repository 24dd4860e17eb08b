/*
 * A row layout that implements Checkable so a choice-mode ListView can mark it, and it shows its
 * checked state only by swapping its background color.
 */
package com.wellenor.shareapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class ListItem extends RelativeLayout implements Checkable {

	private boolean mChecked = false;
	
	/**
	 * Shared by all rows and never assigned here, so it stays 0, which is a fully transparent ARGB
	 * color.
	 */
	static int BACKGROUND_COLOR;
	static int SELECTED_COLOR = 0xFF000077;

	public ListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public ListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListItem(Context context) {
		super(context);
	}


	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Repaints after inflation so each row starts with the unchecked color, replacing any
		// background set in XML.
		setCheckedColor(false);
	}
	
	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		setCheckedColor(mChecked);
	}
	
	public void setCheckedColor(boolean checked) {
		if(checked) {
			setBackgroundColor(SELECTED_COLOR);
		} else {
			setBackgroundColor(BACKGROUND_COLOR);
		}
	}

	@Override
	public void toggle() {
		// Goes through setChecked so the color follows the flipped state.
		setChecked(!isChecked());
	}

}
