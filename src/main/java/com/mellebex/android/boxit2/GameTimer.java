/*
 * One static countdown shared by the whole program. isDone is true once the duration has elapsed
 * or when stopped, and false while paused. Resuming stretches the duration by the time spent
 * paused.
 */
package com.mellebex.android.boxit2;

public final class GameTimer {
	
	private static long startTime;
	private static long pauseTime;
	
	private static int durationMs;
	
	private static byte state; // 0 - stopped, 1 - started, 2 - paused
	
	public static void reset() {
		startTime = 0;
		durationMs = 0;
		state = 0;
	}
	
	public static void start(final int _durationMs) {
		startTime = System.currentTimeMillis();
		durationMs = _durationMs;
		state = 1;
	}
	
	public static void stop() {
		state = 0;
	}
	
	public static boolean isDone() {
		if(state == 1) {
			return System.currentTimeMillis() - startTime > durationMs;
		}
		return state != 2;
	}
	
	public static void pause() {
		if(state == 1) {
			pauseTime = System.currentTimeMillis();
			state = 2;
		}
	}
	
	public static void resume() {
		if(state == 2) {
			// Example: start(1000), pause at 400 ms and resume at 900 ms give durationMs 1500,
			// leaving 600 ms of running time.
			durationMs += System.currentTimeMillis() - pauseTime;
			state = 1;
		}
	}
}
