package com.mellebex.android.boxit2;

public final class Walker {
	int offsetX, offsetY, col, row, width, height, screenX, screenY, viewWidth, viewHeight, state, direction;
	private int anchorX, anchorY;
	boolean locked, moving;
	
	public Walker() {
		offsetX = offsetY = col = row = width = height = viewWidth = viewHeight = state = anchorX = anchorY = direction = 0;
		locked = moving = false;
	}
	
	/**
	 * State only changes between steps, while offsetX and offsetY are both 0.
	 */
	public final void setState(int state) {
		if (offsetX == 0 && offsetY == 0) {
			this.state = state;
		}
	}
	
	public final boolean isAt(int testCol, int testRow) {
		return (col == testCol && row == testRow);
	}

	/**
	 * col and row jump to the target cell at once; offsetX and offsetY hold the pixel offset back to the
	 * previous cell, e.g. -width when moving right.
	 */
	public final void push(int direction) {
		if (!locked) {
			moving = true;
			// locked blocks further moves, and this class never clears it.
			locked = true;
			this.direction = direction;
			switch (this.direction) {
				case 0: // Up
					row--;
					offsetY = height;
					break;
				case 1: // Down
					row++;
					offsetY = -height;
					break;
				case 2: // Left
					col--;
					offsetX = width;
					break;
				case 3: // Right
					col++;
					offsetX = -width;
					break;
				// An unknown direction still sets moving and locked without moving.
				default:
					break;
			}
		}
	}
}
