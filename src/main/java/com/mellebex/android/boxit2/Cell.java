/*
 * Grid position held as column and row, zero by default, with a match test.
 */
package com.mellebex.android.boxit2;

public final class Cell {
	int column, row;
	
	public Cell() {
		column = row = 0;
	}
	
	public final boolean matches(int col, int row) {
		return (this.column == col && this.row == row);
	}
}
