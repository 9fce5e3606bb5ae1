package com.mellebex.android.boxit2;

import android.graphics.Bitmap;

import java.io.DataInputStream;

/**
 * Font loaded from per-screen-size and per-density assets; each range row holds spacing, first
 * char, last char and page bitmap index, then a width and left-offset pair per character.
 */
public final class GameFont {
	private GameView owner;
	private static int lineHeight;
	private int glyphCount;
	/**
	 * Holds at most six ranges across all three pages.
	 */
	private int[][] glyphs;
	
	public GameFont(GameView gv) {
		glyphCount = 0;
		owner = gv;
		glyphs = new int[6][];
		loadPage(0);
		loadPage(1);
		loadPage(2);
	}
	
	/**
	 * Returns the advance of ch: width plus spacing, or the width alone for the last character;
	 * unknown characters give 0.
	 */
	private int glyphOffset(char ch, int pos, int len) {
		int dat = 0; // Character data index
		int gi = 0; // Global index (global across all glyph pages)
		for (gi = 0; gi < glyphCount; gi++) {
			dat = ch - glyphs[gi][1];
			if (dat < 0 || ch > glyphs[gi][2]) continue; // Character not found on this page, try next page
			dat <<= 1;
			// Example: the second character of a range sits at index 6 (width) and 7 (left
			// offset).
			dat += 4; // Now the character data index is pointing to the offset table
			if (pos == len - 1) return glyphs[gi][dat];
			else return glyphs[gi][dat] + glyphs[gi][0];
		}
		return 0;
	}
	
	private boolean loadPage(int i) {
		int nc = 0; // First character of the range
		int gi = 0;  // Glyph array index
		DataInputStream dis = null;
		try {
			// open data input stream
			dis = new DataInputStream(owner.openAsset("font-" + owner.getScreenSizeName() + "-" + owner.getDensityName() + "/f" + i + ".fdt"));
			
			// read in glyph page
			byte dist = dis.readByte();
			byte rangeCount = dis.readByte();
			for (byte j = 0; j < rangeCount; j++)
			{
				nc = dis.readInt();
				byte n = dis.readByte();
				glyphs[glyphCount] = new int[(n << 1) + 4];
				glyphs[glyphCount][0] = dist;
				glyphs[glyphCount][1] = nc;
				glyphs[glyphCount][2] = nc + n - 1;
				glyphs[glyphCount][3] = i;
				for (gi = 4; gi < (n << 1) + 4; gi += 2)
				{
					short leftOffset = dis.readShort();
					short width = dis.readShort();
					glyphs[glyphCount][gi] = width;
					glyphs[glyphCount][gi + 1] = leftOffset;
				}
				glyphCount++;
			}
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception exception) {
			}
		}
		return true;
	}
	
	/**
	 * Static and shared; 0 until updateLineHeight runs.
	 */
	public static int lineHeight() {
		return lineHeight;
	}
	
	public final int measureChar(char c) {
		// pos 0 with len 1 counts as the last character, so spacing is left out.
		return glyphOffset(c, 0, 1);
	}
	
	public final int stringWidth(String text) {
		int offset = 0;
		if (text != null)
			for (int i = 0; i < text.length(); i++)
				offset += glyphOffset(text.charAt(i), i, text.length());
		return offset;
	}
	
	public final void updateLineHeight() {
		if (owner != null)
			lineHeight = owner.imageHeight(0) - GameView.fontBottomSpacing;
	}
	
	public final void drawText(Painter p, String text, int x, int y, int align) {
		int par = 0, par2 = 0;
		if (text != null) {
			if ((align & 2) == 2) x -= stringWidth(text) >> 1;
			if ((align & 4) == 4) x -= stringWidth(text);
			// If both vertical bits are set the text moves up by one and a half lines.
			if ((align & 32) == 32) y -= lineHeight;
			if ((align & 16) == 16) y -= lineHeight >> 1;
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				
				par = 1;
				// par stops the page search after the first match; unknown characters draw nothing
				// and do not move x.
				for (int page = 0; par == 1 && page < glyphCount; page++)
				{
					par2 = c - glyphs[page][1];
					if (par2 < 0 || c > glyphs[page][2]) continue; // Character not found on this page, try next page
					par2 <<= 1;
					par2 += 4; // Now the character data index is pointing to the offset table
					par = 0;
					Bitmap bitmap = owner.image(glyphs[page][3]);
					// Clipping to the glyph cell hides neighbouring glyphs on the shared page
					// bitmap; the clip is left at the last glyph's cell.
					if (p.setClip(x, y, glyphs[page][par2], bitmap.getHeight()))
						p.drawImage(bitmap, x - glyphs[page][par2 + 1], y, 9);
					x += glyphs[page][par2] + glyphs[page][0];
				}
			}
		}
	}
}
