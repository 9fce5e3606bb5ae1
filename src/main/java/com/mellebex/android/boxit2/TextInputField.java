/*
 * Drives an on-screen name entry box. setText lays out the box and seeds the text, processKey
 * applies one key action per call and draw renders the background, frame, blinking cursor, title
 * and text. Key codes arrive through setPendingKey and are mapped to characters by binary search
 * over glyphs sorted by key code.
 */
package com.mellebex.android.boxit2;

public final class TextInputField {
	private int pendingKey;
	private GameView game;
	int left, top;
	Glyph[] glyphs;
	private boolean blinkOn;
	private byte blinkCount;
	private int blinkPeriod, cursorLeft, cursorTop, cursorWidth, cursorHeight, textY, lineHeight, textStartX, textBaseY, textX;
	private StringBuffer text;
	private int cursor;
	
	public TextInputField(GameView game) {
		this.game = game;
		glyphs = new Glyph[29];
		for (int i = 0; i < glyphs.length; i++)
			glyphs[i] = new Glyph(GameData.keyboardKeyCodes[i],
									GameData.keyboardChars[i],
									GameView.keyboardMappingLeft[i],
									GameView.keyboardMappingTop[i],
									GameView.keyboardMappingRight[i],
									GameView.keyboardMappingBottom[i]);
		
		// Sort the glyphs by key code for the binary search in processKey
		for (int i = 0; i < glyphs.length - 1; i++)
			for (int j = i + 1; j < glyphs.length; j++)
				if (glyphs[j].key < glyphs[i].key) {
					Glyph temp = glyphs[i];
					glyphs[i] = glyphs[j];
					glyphs[j] = temp;
				}
		text = new StringBuffer(6);
	}
	
	public final void setPendingKey(int key) {
		pendingKey = key;
	}
	
	/**
	 * Bits are checked in priority order: 0x200 copies the trimmed text into buffer, otherwise
	 * 0x100 deletes, otherwise 0x80 appends, so one action runs per call. Each call also advances
	 * the blink, toggling it every sixth call.
	 */
	public final void processKey(int keyAction, StringBuffer buffer) {
		boolean refreshTextX = false;
		if (++blinkCount > 5) {
			blinkOn = !blinkOn;
			blinkCount = 0;
		}
		if ((keyAction & 0x200) == 0x200) {
			// Copy the entered text into the buffer
			GameView.clearBuffer(buffer);
			buffer.append(text.toString().trim());
		} else if ((keyAction & 0x100) == 0x100) {
			// Delete the character at the cursor
			if (cursor >= 0 && cursor < text.length()) {
				text.deleteCharAt(cursor);
				// cursor always indexes the last character, so this removes the final character
				// and cursor stays at length - 1; -1 means the field is empty.
				cursor--;
				refreshTextX = true;
			}
		} else if ((keyAction & 0x80) == 0x80) {
			// Append the character mapped to the pending key
			char character = '?';
			int key = pendingKey, min = 0, max = glyphs.length - 1, mid = 0;
			if (key < glyphs[min].key && key > glyphs[max].key)
				character = '?';
			else {
				// A key not found in the table leaves the character as '?'.
				while (min < max) {
					mid = (min + max) >> 1;
					if (key == glyphs[mid].key) {
						min = mid;
						max = mid;
						break;
					}
					if (key> glyphs[mid].key)
						min = mid + 1;
					else
						max = mid;
				}
				if (glyphs[min].key == key)
					character = (char)glyphs[min].character;
			}
			// Typing stops once six characters are held, since cursor is then 5.
			if (cursor < 5) {
				// The first character typed into an empty field is upper-cased.
				if (cursor == -1)
					text.append(Character.toUpperCase(character));
				else
					text.append(character);
				cursor++;
				refreshTextX = true;
			}
		}
		if (refreshTextX) {
			int textWidth = game.textMetrics.stringWidth(text.toString());
			// The cursor sits just right of the centred text: with viewWidth 320 and text width
			// 60, the text starts at 130 and the cursor at 190.
			textX = (game.viewWidth + textWidth) >> 1;
			textStartX = (game.viewWidth - textWidth) >> 1;
		}
	}
	
	public final void draw(Painter painter) {
		painter.setClip(0, 0, game.viewWidth, game.viewHeight);
		// Draw background image
		painter.drawImage(game.image(81), left, top, 9);
		// Draw text box frame
		painter.drawPanel(cursorLeft, cursorTop, cursorWidth, cursorHeight, game.paint((byte)3), game.paint((byte)4));
		// Draw blinking cursor
		if (blinkOn)
			painter.fillRect(textX, textY, blinkPeriod, lineHeight, game.paint((byte)1));
		// Draw title image
		painter.drawImage(game.image(71), game.viewWidth >> 1, GameView.rowSpacing, 10);
		// Draw text
		painter.drawString(text.toString(), textStartX, textBaseY, 9);
	}

	public final void setText(String text) {
		// Center the box
		top = game.viewHeight - GameView.rowSpacing - game.imageHeight(81);
		// Shift binds looser than minus, so this is (viewWidth - imageWidth) / 2, centring the
		// background image.
		left = game.viewWidth - game.imageWidth(81) >> 1;
		
		// usableHeight is the band above the background image, less two row spacings and one text
		// line.
		final int usableHeight = top - (GameView.rowSpacing << 1) - GameFont.lineHeight();
		
		GameView.clearBuffer(this.text);
		this.text.append(text.trim());
		
		cursor = this.text.length() - 1;
		
		int textWidth = game.textMetrics.stringWidth(this.text.toString());
		
		textX = (game.viewWidth + textWidth) >> 1;
		textY = ((usableHeight - GameFont.lineHeight()) >> 1)
				+ (GameView.rowSpacing << 1) + GameFont.lineHeight();
		blinkPeriod = 2;
		lineHeight = GameFont.lineHeight();
		textStartX = (game.viewWidth - textWidth) >> 1;
		textBaseY = textY;
		
		if (game.textMetrics != null) {
			// The frame is wide enough for six 'W' glyphs plus a margin on each side.
			cursorWidth = (GameView.textMargin << 1)
					+ (game.textMetrics.measureChar('W') * 6);
			cursorHeight = (GameView.rowSpacing << 1)
					+ GameFont.lineHeight();
			cursorLeft = (game.viewWidth - cursorWidth) >> 1;
			// Precedence gives (usableHeight - cursorHeight) / 2, centring the frame in the same
			// band as the text line.
			cursorTop = (usableHeight - cursorHeight >> 1) +
					(GameView.rowSpacing << 1) + GameFont.lineHeight();
		}
		blinkOn = true;
		blinkCount = 0;
	}
}
