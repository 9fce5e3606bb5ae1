package com.mellebex.android.boxit2;

/**
 * Contract for a screen driven by the game: state changes, per-frame update and rendering.
 */
public interface GameScreen {
	void setState(int state);
	long lookupKey(StringBuffer[] labels, String fileName, int category);
	void update();
	void render(Painter painter);
}
