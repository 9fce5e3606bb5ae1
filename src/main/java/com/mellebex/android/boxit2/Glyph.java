package com.mellebex.android.boxit2;

/**
 * One key of the on-screen keyboard: its Android key code, the character it types and its
 * rectangle inside the keyboard image.
 */
final class Glyph {
	int key, left, top, right, bottom;
	byte character;

	Glyph(int key, byte character, int left, int top, int right, int bottom) {
		this.key = key;
		this.character = character;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
