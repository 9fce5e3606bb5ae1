/*
 * Text lines with a current line and character position, alignment and style.
 */
package com.mellebex.android.boxit2;

public final class TextLines {
	
	public StringBuffer[] lines;
	
	public int lineIndex;
	public int charIndex;
	
	public byte align;
	public byte style;
}
