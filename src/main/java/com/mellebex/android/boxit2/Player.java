/*
 * Grid player that moves one cell per key and animates the slide over several update calls. move
 * sets the target cell at once, plus an offset back toward the old position. update moves that
 * offset toward 0 by BoxGame.step per call, advances the walk frame and scrolls the view near its
 * edges. A nine-byte move history lets key 32 undo the latest move.
 */
package com.mellebex.android.boxit2;

import android.graphics.Bitmap;

public final class Player {
	
	/**
	 * The walk frame advances each time animTimer, the pixels slid since the last frame change,
	 * reaches this value.
	 */
	private static int animThreshold = 5; 
	
	private int boardWidth;
	private int boardHeight;
	private int animTimer = 0;
	
	private int offsetX = 0;
	private int offsetY = 0;
	
	private int column = 0;
	private int row = 0;
	
	private int stepX = 0;
	private int stepY = 0;
	
	private int lastKey = 0;
	
	private int bounceCount = 0;
	private int bounceDir = 1;
	
	private int pendingCount = 0;
	private int moveCount = 0;
	
	boolean active = false;
	
	private boolean moving = false;
	private boolean undoing = false;
	
	/**
	 * Recorded moves, oldest first. historyCount is the next free index and is at most 8 when move
	 * returns.
	 */
	private byte[] history = new byte[9];
	private int historyCount = 0;
	
	private long startTime = -1;
	
	public final int getColumn() {
		return column;
	}
	
	public final void move(final int keyCode) {
		// Input is ignored while a move animates, and an undo (32) is ignored when no moves are
		// recorded.
		if(!this.active) {
			if(keyCode != 32 || this.historyCount != 0) {
				this.moving = true;
				this.active = true;
				this.lastKey = keyCode;
				
				// Undo keys are recorded too and count toward moveCount; the undo branch below
				// steps back past them.
				this.history[this.historyCount] = (byte)this.lastKey;
				this.moveCount += 1;
				this.historyCount += 1;
				
				// When a ninth entry is written, the oldest is dropped by shifting left, keeping
				// the newest eight.
				if(this.historyCount >= 9) {
					byte[] tmp = new byte[9];
					
					for(int i = 1; i < 9; ++i) {
						tmp[i - 1] = this.history[i];
					}
					
					this.history = tmp;
					this.historyCount -= 1;
				}
				
				// The row or column changes at once, and the offset starts one full step back
				// toward the old cell, so drawing begins where the player stood. Example: moving
				// up with stepY 32 sets offsetY to 32, which update then brings to 0.
				switch(this.lastKey) {
					case 0:
					case 4:
						this.row -= 1;
						this.offsetY = this.stepY;
						break;
					case 1:
					case 5:
						this.row += 1;
						this.offsetY = -this.stepY;
						break;
					case 2:
					case 7:
						this.column -= 1;
						this.offsetX = this.stepX;
						break;
					case 3:
					case 6:
						this.column += 1;
						this.offsetX = -this.stepX;
						break;
					case 32:
						// Steps back over the 32 just written and over the move to undo, so
						// history[historyCount] is that move, which is then reversed. Example:
						// history [0,3] with count 2 becomes [0,3,32] with count 3, then count 1,
						// and move 3 is undone by stepping one column left.
						this.historyCount -= 2;
						this.undoing = true;
						
						switch(this.history[this.historyCount]) {
							case 0:
							case 4:
								this.row += 1;
								this.offsetY = -this.stepY;
								break;
							case 1:
							case 5:
								this.row -= 1;
								this.offsetY = this.stepY;
								break;
							case 2:
							case 7:
								this.column += 1;
								this.offsetX = -this.stepX;
								break;
							case 3:
							case 6:
								this.column -= 1;
								this.offsetX = this.stepX;
								break;
						}
						
						break;
				}
			}
		}
	}
	
	public final void reset(final int _column, final int _row, final int _stepX, final int _stepY, final int _boardWidth, final int _boardHeight) {
		this.column = _column;
		this.row = _row;
		
		this.stepX = _stepX;
		this.stepY = _stepY;
		
		this.boardWidth = _boardWidth;
		this.boardHeight = _boardHeight;
		
		this.lastKey = 8;
		
		this.bounceCount = 0;
		this.bounceDir = 1;
		
		this.pendingCount = 0;
		
		this.offsetX = 0;
		this.offsetY = 0;
		
		this.active = false;
		this.moving = false;
		this.undoing = false;
		
		this.moveCount = 0;
		this.historyCount = 0;
	}
	
	public final void draw(final Painter g, final GameView view, final int offsetX, final int offsetY) {
		
		int key;
		if(this.undoing) {
			// While undoing, the sprite faces the move being undone; otherwise it faces the last
			// key.
			key = history[this.historyCount] & 0xFF;
		} else {
			key = this.lastKey;
		}
		
		int x = this.column * this.stepX + this.offsetX + offsetX;
		int y = this.row * this.stepY + this.offsetY + offsetY;
		
		// The clip shows one stepX by stepY cell of the sprite sheet. The key picks the row and
		// bounceCount picks the column, and the row is shifted by a per-direction correction.
		g.setClip(x, y - (this.stepY >> 1) + BoxGame.playerDirCorrection[key], this.stepX, this.stepY);
		g.drawImage(view.image(41),
					 x - this.stepX * this.bounceCount,
					 y - this.stepY * key - (this.stepY >> 1) + BoxGame.playerDirCorrection[key],
					 9);
		
		if(view.paused == true) {
			g.drawString(view.loadLabel(2), x + BoxGame.tileWidth, y - GameFont.lineHeight(), 9);
			// The pause label stays for 2500 ms from the first frame that draws it; after that,
			// view.paused is cleared.
			if(this.startTime == -1) {
				this.startTime = System.currentTimeMillis();
			} else {
				if(System.currentTimeMillis() - this.startTime > 2500) {
					view.paused = false;
					this.startTime = -1;
				}
			}
		}
		
		g.setClip(0, 0, boardWidth, boardHeight);
	}
	
	public final void update(final GameView view) {
		// Each branch slides the offset by BoxGame.step toward 0. Reaching 0 ends the move, sets
		// frame 1 and frees the player for the next key.
		if(this.active) {
			switch(this.lastKey) {
    			case 0:
    			case 4:
    				this.offsetY -= BoxGame.step;
    				this.animTimer += BoxGame.step;
    				if(this.offsetY <= 0)  {
    					this.offsetY = 0;
    					this.moving = false;
    					this.active = false;
    					this.bounceCount = 1;
    				}
    				
    				// On a tall map, moving up scrolls the view by step while the player is within
    				// scrollMarginRows rows of the top, never past offsetY 0.
    				if(view.tallMap) {
						if(this.row * this.stepY + this.offsetY + view.offsetY <= view.scrollMarginRows * stepY) {
							view.offsetY += BoxGame.step;
						}
						if(view.offsetY > 0) {
							view.offsetY = 0;
						}
					}
    				break;
    			case 1:
    			case 5:
    				this.offsetY += BoxGame.step;
    				this.animTimer += BoxGame.step;
    				if(this.offsetY >= 0) {
    					this.offsetY = 0;
    					this.moving = false;
    					this.active = false;
    					this.bounceCount = 1;
    				}
    				
    				if(view.tallMap) {
						// Counts the rows left below the player in the visible area. The view
						// scrolls while that count is within the margin, clamped so the bottom of
						// the map stays at the bottom of the view.
						if(Math.abs(view.offsetY) / this.stepY + view.visibleRows - this.row <= view.scrollMarginRows) {
							view.offsetY -= BoxGame.step;
						}
						if(view.offsetY < view.viewHeight - view.mapRows * stepY) {
							view.offsetY = view.viewHeight - view.mapRows * stepY;
						}
					}
    				break;
    			case 2:
    			case 7:
    				this.offsetX -= BoxGame.step;
    				this.animTimer += BoxGame.step;
    				if(this.offsetX <= 0) {
    					this.offsetX = 0;
    					this.moving = false;
    					this.active = false;
    					this.bounceCount = 1;
    				}
    				
    				if(view.wideMap) {
						if(this.column * this.stepX + this.offsetX + view.offsetX <= view.scrollMarginColumns * stepX) {
							view.offsetX += BoxGame.step;
						}
						if(view.offsetX > 0) {
							view.offsetX = 0;
						}
					}
    				break;
    			case 3:
    			case 6:
    				this.offsetX += BoxGame.step;
    				this.animTimer += BoxGame.step;
    				if(this.offsetX >= 0) {
    					this.offsetX = 0;
    					this.moving = false;
    					this.active = false;
    					this.bounceCount = 1;
    				}
    				
    				if(view.wideMap) {
						if(Math.abs(view.offsetX) / this.stepX + view.visibleCols - this.column <= view.scrollMarginColumns) {
							view.offsetX -= BoxGame.step;
						}
						if(view.offsetX < view.viewWidth - view.mapColumns * stepX) {
							view.offsetX = view.viewWidth - view.mapColumns * stepX;
						}
					}
    				break;
    			// Undo slides opposite to the recorded move. When it finishes, undoing is cleared
    			// and lastKey becomes that move, so the player keeps facing it.
    			case 32:
    				byte key = this.history[this.historyCount];
    				switch(key) {
    					case 0:
    					case 4:
    						this.offsetY += BoxGame.step;
    						this.animTimer += BoxGame.step;
    						if(this.offsetY >= 0) {
    							this.offsetY = 0;
    							this.moving = false;
    							this.active = false;
    							this.undoing = false;
    							this.bounceCount = 1;
    							this.lastKey = key;
    						}
    						
    						if(view.tallMap) {
								if(Math.abs(view.offsetY) / this.stepY + view.visibleRows - this.row <= view.scrollMarginRows) {
									view.offsetY -= BoxGame.step;
								}
								if(view.offsetY < view.viewHeight - view.mapRows * stepY) {
									view.offsetY = view.viewHeight - view.mapRows * stepY;
								}
							}
    						break;
    					case 1:
    					case 5:
    						this.offsetY -= BoxGame.step;
    						this.animTimer += BoxGame.step;
    						if(this.offsetY <= 0) {
    							this.offsetY = 0;
    							this.moving = false;
    							this.active = false;
    							this.undoing = false;
    							this.bounceCount = 1;
    							this.lastKey = key;
    						}

    						if(view.tallMap) {
								if(this.row * this.stepY + this.offsetY + view.offsetY <= view.scrollMarginRows * stepY) {
									view.offsetY += BoxGame.step;
								}
								if(view.offsetY > 0) {
									view.offsetY = 0;
								}
							}
    						break;
    					case 2:
    					case 7:
    						this.offsetX += BoxGame.step;
    						this.animTimer += BoxGame.step;
    						if(this.offsetX >= 0) {
    							this.offsetX = 0;
    							this.moving = false;
    							this.active = false;
    							this.undoing = false;
    							this.bounceCount = 1;
    							this.lastKey = key;
    						}
    						
    						if(view.wideMap) {
								if(Math.abs(view.offsetX) / this.stepX + view.visibleCols - this.column <= view.scrollMarginColumns) {
									view.offsetX -= BoxGame.step;
								}
								if(view.offsetX < view.viewWidth - view.mapColumns * stepX) {
									view.offsetX = view.viewWidth - view.mapColumns * stepX;
								}
							}
    						break;
    					case 3:
    					case 6:
    						this.offsetX -= BoxGame.step;
    						this.animTimer += BoxGame.step;
    						if(this.offsetX <= 0) {
    							this.offsetX = 0;
    							this.moving = false;
    							this.active = false;
    							this.undoing = false;
    							this.bounceCount = 1;
    							this.lastKey = key;
    						}
    						
    						if(view.wideMap) {
								if(this.column * this.stepX + this.offsetX + view.offsetX <= view.scrollMarginColumns * stepX) {
									view.offsetX += BoxGame.step;
								}
								if(view.offsetX > 0) {
									view.offsetX = 0;
								}
							}
    						break;
    				}
    				break;
    		}
			// bounceCount runs 1, 2, 1, 0, 1 and so on while the move lasts, reversing at 0 and 2,
			// so the walk cycles through three sprite columns.
			if(this.animTimer >= Player.animThreshold && this.active) {
				this.bounceCount += this.bounceDir;
				if(this.bounceCount == 0 || this.bounceCount == 2) {
					this.bounceDir = -this.bounceDir;
				}
				this.animTimer = 0;
			}
		}
	}
	
	public final boolean isFree(final int _column, final int _row) {
		// Reports the cell behind the player, relative to the last recorded move, as occupied. For
		// example, after a move up that is the cell one row below. Column -1 always counts as
		// free.
		switch(this.history[this.historyCount - 1]) {
			case 0:
			case 4:
				if(_column != -1) {
					if(this.column == _column) {
						if(this.row + 1 == _row) {
							return false;
						}
					}
				}
				break;
			case 1:
			case 5:
				if(_column != -1) {
					if(this.column == _column) {
						if(this.row - 1 == _row) {
							return false;
						}
					}
				}
				break;
			case 2:
			case 7:
				if(_column != -1) {
					if(this.column + 1 == _column) {
						if(this.row == _row) {
							return false;
						}
					}
				}
				break;
			case 3:
			case 6:
				if(_column != -1) {
					if(this.column - 1 == _column) {
						if(this.row == _row) {
							return false;
						}
					}
				}
				break;
		}
		return true;
	}
	
	public final int getRow() {
		return this.row;
	}
	
	public final int getMoves() {
		return this.moveCount;
	}
	
	public final int getHistoryCount() {
		return this.historyCount;
	}
	
	public final byte getLastMove() {
		// Reads the slot just past the kept history; after an undo, that slot holds the move that
		// was undone.
		return this.history[this.historyCount];
	}
}
