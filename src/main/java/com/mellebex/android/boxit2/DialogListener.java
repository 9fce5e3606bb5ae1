package com.mellebex.android.boxit2;

/**
 * Callbacks of the dialog panel: a scroll, text wrapping, a finished layout and its overlay.
 */
public interface DialogListener {
	void onScroll(int direction);
	long wrapText(StringBuffer[] lines, String text, int width);
	void onLayout();
	void render(Painter painter);
}
