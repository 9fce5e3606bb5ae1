/*
 * Runs the game on its own thread: each pass updates the game, draws onto a locked surface canvas
 * and sleeps out the rest of a 70 ms frame. setRunning(true) must come before start(), or run
 * returns at once. The loop ends when running goes false or the game flow reaches state 11, which
 * also calls finish on the context cast to BoxIt.
 */
package com.mellebex.android.boxit2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

public final class GameLoop extends Thread {
	private long frameTime;
	private boolean running;
	private Context context;
	private SurfaceHolder holder;
	private BoxGame game;
	private Canvas canvas;

	public GameLoop(SurfaceHolder surfaceHolder, Context context, BoxGame game) {
		holder = surfaceHolder;
		this.context = context;
		this.game = game;
		this.running = false;
	}
	
	public final void setRunning(boolean run) {
		running = run;
	}
	
	@Override
	public final void run() {
		while (running) {
			frameTime = System.currentTimeMillis();
			
			game.updateFrame();
			
			try {
				canvas = holder.lockCanvas(null);
				game.setCanvas(canvas);
				// draw runs while holding the holder's lock.
				synchronized (holder) {
					game.draw(game.getPainter());
				}
			} finally {
				// Make sure we re-post the canvas at the end to prevent a surface leak
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}
			
			// frameTime is reused as the remaining sleep: a 25 ms frame sleeps 45 ms, and a frame
			// over 70 ms gives zero or less and no sleep.
			frameTime = 70L - (System.currentTimeMillis() - frameTime);
			
			try {
				if (frameTime > 0L)
					sleep(frameTime);
			} catch (InterruptedException e) {}
			
			if (game.flow.getState() == 11) {
				running = false;
				((BoxIt)context).finish();
			}
		}
	}
}
