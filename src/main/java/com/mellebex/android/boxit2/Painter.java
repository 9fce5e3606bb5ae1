/*
 * Wraps a Canvas for drawing rectangles, framed panels, anchored bitmaps and text, so setCanvas
 * must come before any drawing call. Text goes through the attached GameFont, which draws each
 * glyph back through setClip and drawImage.
 */
package com.mellebex.android.boxit2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

public final class Painter {
	private Canvas canvas;
	private GameFont font;
	
	public Painter() {
		canvas = null;
	}
	
	/**
	 * REPLACE discards any earlier clip instead of intersecting with it; the result tells whether
	 * the new clip is non-empty.
	 */
	public final boolean setClip(int left, int top, int width, int height) {
		return canvas.clipRect(left, top, left + width, top + height, Region.Op.REPLACE);
	}
	
	public final void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}
	
	public final void setFont(GameFont font) {
		this.font = font;
	}
	
	/**
	 * The fill extends textMargin sideways and rowSpacing vertically beyond the content box, and
	 * the frame sits one pixel outside the fill.
	 */
	public final void drawPanel(int left, int top, int width, int height, Paint fillPaint, Paint framePaint) {
		fillRect(left - GameView.textMargin,
				top - GameView.rowSpacing,
				width + (GameView.textMargin << 1),
				height + (GameView.rowSpacing << 1),
				fillPaint);
		canvas.drawRect(left - GameView.textMargin - 1,
				top - GameView.rowSpacing - 1,
				left + width + GameView.textMargin + 1,
				top + height + GameView.rowSpacing + 1,
				framePaint);
	}
	
	public final void drawString(String text, int x, int y, int align) {
		if (font != null)
			font.drawText(this, text, x, y, align);
	}
	
	public final void fillRect(int x, int y, int width, int height, Paint p) {
		if (p != null) {
			canvas.drawRect(x, y, x + width, y + height, p);
		}
	}
	
	/**
	 * Anchor bits: 2 centres and 4 right-aligns, 16 centres and 32 bottom-aligns; centring wins
	 * when both bits of an axis are set.
	 */
	public final void drawImage(Bitmap b, int x, int y, int anchor) {
		if (b != null) {
			if ((anchor & 2) == 2) x -= b.getWidth() >> 1;
			else if ((anchor & 4) == 4) x -= b.getWidth();
			if ((anchor & 16) == 16) y -= b.getHeight() >> 1;
			else if ((anchor & 32) == 32) y -= b.getHeight();
			canvas.drawBitmap(b, x, y, null);
		}
	}
}
