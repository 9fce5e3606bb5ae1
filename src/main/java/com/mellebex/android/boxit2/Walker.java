package com.mellebex.android.boxit2;

public final class Walker {
	int dx, dy, col, row, stepWidth, stepHeight, originX, originY, homeCol, homeRow, speed, direction;
	private int anchorX, anchorY;
	boolean locked, busy;
	
	public Walker() {
		dx = dy = col = row = stepWidth = stepHeight = homeCol = homeRow = speed = anchorX = anchorY = direction = 0;
		locked = busy = false;
	}
	
	/**
	 * Speed only changes between steps, while dx and dy are both 0.
	 */
	public final void setSpeed(int speed) {
		if (dx == 0 && dy == 0) {
			this.speed = speed;
		}
	}
	
	public final boolean isAt(int testCol, int testRow) {
		return (col == testCol && row == testRow);
	}

	/**
	 * col and row jump to the target cell at once; dx and dy hold the pixel offset back to the
	 * previous cell, e.g. -stepWidth when moving right.
	 */
	public final void move(int direction) {
		if (!locked) {
			busy = true;
			// locked blocks further moves, and this class never clears it.
			locked = true;
			this.direction = direction;
			switch (this.direction) {
				case 0: // Up
					row--;
					dy = stepHeight;
					break;
				case 1: // Down
					row++;
					dy = -stepHeight;
					break;
				case 2: // Left
					col--;
					dx = stepWidth;
					break;
				case 3: // Right
					col++;
					dx = -stepWidth;
					break;
				// An unknown direction still sets busy and locked without moving.
				default:
					break;
			}
		}
	}
}
