/*
 * Holds a level button's screen rectangle, selection flag, state byte and label.
 */
package com.mellebex.android.boxit2;

public final class LevelButton {
	boolean selected;
	int width, height, left, top, index;
	StringBuffer label;
	byte state;

	public LevelButton(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		label = new StringBuffer(2);
	}
	
	public final void setLevel(int i, byte state, boolean Current)
	{
		label.delete(0, label.length());
		// The label is the one-based level number padded to two digits: i = 4 gives "05" and i =
		// 11 gives "12".
		label.append((i + 1 < 10 ? "0" : "") + Integer.toString(i + 1));
		this.state = state;
		this.selected = Current;
	}
}
