/*
 * measure hands wrapping to the DialogListener's wrapText and unpacks its long result. Without a
 * listener every measurement is 0, so no lines are laid out. layout fills the buffers for one
 * layouts row and works out how many body lines fit. draw paints the header, then the visible
 * window firstLine to lastLine, then lets the listener render. handleInput moves that window one
 * line per call, and the listener hears onLayout and onScroll.
 */
package com.mellebex.android.boxit2;

/**
 * Lays out and draws wrapped text from string tables. Each layouts row gives a header string, body
 * strings, and two trailing strings kept apart. setLayout must run before layout, and again after
 * reset, because layout writes into the buffers setLayout creates.
 */
public final class TextBlock {

	/**
	 * Text, measured width and string index of the second-to-last and last entries of the current
	 * layouts row, all filled by layout.
	 */
	StringBuffer secondaryText;
	int secondaryWidth;
	int lastWidth;
	StringBuffer lastText;
	byte lastIndex;

	byte secondaryIndex;
	int reservedWidth;
	int reservedHeight;
	/**
	 * lineCount is the number of wrapped body lines, and firstLine and lastLine bound the window
	 * that draw shows.
	 */
	int lineCount;
	int firstLine;
	int lastLine;
	private int headerWidth;
	private int headerCount;
	private StringBuffer[] headerLines;
	private int left;
	private int top;
	private int width;
	private int height;
	private int alignment;

	private StringBuffer[] lines;

	private String[] strings;
	private byte[][] layouts;

	private int lineWidth;

	private int contentHeight;

	private DialogListener listener;

	public TextBlock(String[] strings, byte[][] layouts) {
		this.strings = strings;
		this.layouts = layouts;
	}

	// Packed result: bits 32-47 width, bits 16-31 line count, bits 0-15 longest line length
	private long measure(StringBuffer[] outputBuffers, String input, int width) {
		return listener != null ? listener.wrapText(outputBuffers, input, width) : 0;
	}

	public final int draw(Painter painter) {
		// Header lines are always centered on x. Alignment bit 16 centers the whole block
		// vertically within height and bit 32 puts it at the bottom; otherwise it starts at top.
		int x = left + (width >> 1);
		int y = top;
		if ((alignment & 16) == 16) {
			y = top + ((height - contentHeight) >> 1);
		} else if ((alignment & 32) == 32) {
			y = top + height - contentHeight;
		}
		if (headerCount > 0) {
			y += GameView.rowBigSpacing;
			for (int headerIndex = 0; headerIndex < headerCount; headerIndex++) {
				if (headerIndex != 0) {
					y += GameView.rowSpacing;
				}
				painter.drawString(headerLines[headerIndex].toString(), x, y, 10);
				y += GameFont.lineHeight();
			}
			y += GameView.rowBigSpacing;
		}
		// Bits 1, 2 and 4 place body lines left, centered or right, and with none set x stays
		// centered. The right case uses lineWidth: left 10, width 200 and lineWidth 150 draw from
		// x 60.
		if ((alignment & 1) == 1) {
			x = left;
		} else if ((alignment & 2) == 2) {
			x = left + (width >> 1);
		} else if ((alignment & 4) == 4) {
			x = (left + width) - lineWidth;
		}
		for (int lineIndex = firstLine; lineIndex <= lastLine; lineIndex++) {
			if (lineIndex < lines.length) {
				// Only lines after the first shown one get rowSpacing above them.
				if (lineIndex != firstLine) {
					y += GameView.rowSpacing;
				}
				// '^' splits a line into a left-aligned and a right-aligned part
				int separatorIndex = lines[lineIndex].toString().indexOf('^');
				if (separatorIndex >= 0) {
					// Both parts keep alignment bits 8, 16 and 32 and force their own horizontal
					// bit, so the left part starts at left and the right part ends at left +
					// width.
					painter.drawString(lines[lineIndex].toString().substring(0, separatorIndex),
							left, y, (alignment & 56) | 1);
					painter.drawString(lines[lineIndex].toString().substring(separatorIndex + 1,
							lines[lineIndex].length()), left + width, y, (alignment & 56) | 4);
				} else {
					painter.drawString(lines[lineIndex].toString(), x, y, alignment);
				}
				y += GameFont.lineHeight();
			}
		}
		if (listener != null) {
			listener.render(painter);
		}
		// Returns the y just below the last drawn line, so callers can place more content under
		// it.
		return y;
	}

	public final void reset() {
		if (lines != null) {
			for (int j = 0; j < lines.length; j++) {
				lines[j] = null;
			}
			lines = null;
		}
		headerLines = null;
		secondaryText = null;
		lastText = null;
	}

	/**
	 * Entry 0 is the header, the last entry goes to lastText, the second-to-last to secondaryText,
	 * and every other entry is measured into lines. Each body entry overwrites lineCount and
	 * lineWidth, so their values come from the last body entry. A two-entry row has no secondary
	 * text, and a three-entry row has no body.
	 */
	public final void layout(byte index, int left, int top, int width, int height, int alignment) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.alignment = alignment;
		headerWidth = 0;
		headerCount = 0;
		lineCount = 0;
		for (int i = 0; i < layouts[index].length; i++) {
			byte layout = layouts[index][i];
			if (i == 0) {
				if (layout != -1 && strings[layout] != null) {
					long result = measure(headerLines, strings[layout], width);
					headerWidth = (int) ((result >> 32) & 0xffff);
					headerCount = (int) ((result >> 16) & 0xffff);
				}
			} else if (i == layouts[index].length - 1) {
				lastIndex = layout;
				lastText.delete(0, lastText.length());
				if (layout != -1 && strings[layout] != null) {
					lastText.append(strings[layout]);
					lastWidth = (int) ((measure(null, strings[layout], width) >> 32) & 0xffff);
				}
			} else if (i == layouts[index].length - 2) {
				secondaryIndex = layout;
				secondaryText.delete(0, secondaryText.length());
				if (layout != -1 && strings[layout] != null) {
					secondaryText.append(strings[layout]);
					secondaryWidth = (int) ((measure(null, strings[layout], width) >> 32) & 0xffff);
				}
			} else if ((strings[layout] != null) && (lines != null)) {
				long result = measure(lines, strings[layout], width);
				lineCount = (int) ((result >> 16) & 0xffff);
				lineWidth = (int) ((result >> 32) & 0xffff);
			}
		}
		// lastLine starts at the last wrapped line and is trimmed by the height check below.
		// Example with lineHeight 10, rowSpacing 2, height 35 and no header: three lines take 10,
		// 22 and 34 pixels, a fourth would need 46, so lastLine becomes 2.
		firstLine = 0;
		lastLine = lineCount - 1;
		contentHeight = 0;
		if (headerCount > 0) {
			contentHeight += GameView.rowBigSpacing;
			contentHeight += GameFont.lineHeight();
			contentHeight += (headerCount - 1) * (GameFont.lineHeight() + GameView.rowSpacing);
			contentHeight += GameView.rowBigSpacing;
		}
		// Only as many lines as fit into the block's height are shown at once
		for (int i = 0; i < lineCount; i++) {
			int lineHeight;
			if (i == 0) {
				lineHeight = GameFont.lineHeight();
			} else {
				lineHeight = GameFont.lineHeight() + GameView.rowSpacing;
			}
			if (contentHeight + lineHeight <= this.height) {
				contentHeight += lineHeight;
			} else {
				lastLine = i - 1;
				break;
			}
		}
		if (listener != null) {
			listener.onLayout();
		}
	}

	public final void setListener(DialogListener handler) {
		listener = handler;
	}

	/**
	 * Sizes the buffers for the largest of all listed rows. lines gets as many buffers as the most
	 * wrapped lines of any body entry, each with the capacity of the longest wrapped line in
	 * characters, and headerLines is sized the same way. headerWidth and textWidth hold those line
	 * counts. The last two entries only need their raw string length.
	 */
	public final void setLayout(byte[] indices, int listWidth) {
		int headerWidth = 0;
		short maxHeaderWidth = 0;
		int secondaryWidth = 0;
		int tertiaryWidth = 0;
		int textWidth = 0;
		short maxTextWidth = 0;
		for (int i = 0; i < indices.length; i++) {
			for (int j = 0; j < layouts[indices[i]].length; j++) {
				byte layout = layouts[indices[i]][j];
				if (layout != -1 && strings[layout] != null) {
					if (j == 0) {
						// A header whose character count does not exceed maxHeaderWidth is not
						// measured, so it does not update headerWidth either.
						if (strings[layout].length() > maxHeaderWidth) {
							long result = measure(null, strings[layout], listWidth);
							short lineCount = (short) ((result >> 16) & 0xffff);
							if (lineCount > headerWidth) {
								headerWidth = lineCount;
							}
							short charWidth = (short) (result & 0xffff);
							if (charWidth > maxHeaderWidth) {
								maxHeaderWidth = charWidth;
							}
						}
					} else if (j == layouts[indices[i]].length - 1) {
						if (strings[layout].length() > tertiaryWidth) {
							tertiaryWidth = strings[layout].length();
						}
					} else if (j == layouts[indices[i]].length - 2) {
						if (strings[layout].length() > secondaryWidth) {
							secondaryWidth = strings[layout].length();
						}
					} else {
						long result = measure(null, strings[layout], listWidth);
						short lineCount = (short) ((result >> 16) & 0xffff);
						if (lineCount > textWidth) {
							textWidth = lineCount;
						}
						short charWidth = (short) (result & 0xffff);
						if (charWidth > maxTextWidth) {
							maxTextWidth = charWidth;
						}
					}
				}
			}
		}
		lines = new StringBuffer[textWidth];
		for (int i = 0; i < textWidth; i++) {
			lines[i] = new StringBuffer(maxTextWidth);
		}
		headerLines = new StringBuffer[headerWidth];
		for (int i = 0; i < headerWidth; i++) {
			headerLines[i] = new StringBuffer(maxHeaderWidth);
		}
		secondaryText = new StringBuffer(secondaryWidth);
		lastText = new StringBuffer(tertiaryWidth);
	}

	/**
	 * When frame flag 80 is set, returns true without scrolling. Otherwise flag 1 moves the window
	 * up one line and flag 2 moves it down one, each only while lines remain beyond that end, and
	 * the listener is told 1 or 2. Scrolling itself returns false.
	 */
	public final boolean handleInput(BoxGame input) {
		boolean scrolled = false;
		if (input.hasFrameFlag(80)) {
			scrolled = true;
		} else {
			if (input.hasFrameFlag(1)) {
				// scroll up
				if (firstLine > 0) {
					firstLine--;
					lastLine--;
					if (listener != null) {
						listener.onScroll(1);
					}
				}
			} else if (input.hasFrameFlag(2)) {
				// scroll down
				if (lastLine < lineCount - 1) {
					firstLine++;
					lastLine++;
					if (listener != null) {
						listener.onScroll(2);
					}
				}
			}
		}
		return scrolled;
	}

}
