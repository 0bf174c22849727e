package com.welronix.ui.control;

import com.welronix.ui.View;

/**
 * A view the user operates: it carries an application tag (0 unless set) and a selected state.
 */
public class Control extends View {
	public int tag;
	protected boolean selected;

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
}
