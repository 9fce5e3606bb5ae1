package com.mellebex.android.boxit2;

public final class Flow {

	private byte lastX;
	private byte lastY;
	private byte newX;
	private byte newY;

	private FlowListener listener;
	private int maxSteps;
	private int step;
	private byte curX;
	private byte curY;
	private byte state;

	public Flow() {
		listener = null;
		maxSteps = 3;
		step = -1;
		curX = -1;
		curY = -1;
		state = 0;
	}

	public final byte getState() {
		return curX;
	}

	/**
	 * The animated path leaves curX and curY unchanged until isIdle commits them.
	 */
	public final void changeTo(byte x, byte y, boolean animate) {
		if (animate) {
			lastX = curX;
			lastY = curY;
			newX = x;
			newY = y;
			step = -1;
			state = 1;
			if (listener != null) {
				listener.onChangeStart(newX, newY);
			}
		} else {
			// The listener sees the old position before it is overwritten.
			if (listener != null) {
				listener.onChange(curX, curY, x, y);
			}
			curX = x;
			curY = y;
		}
	}

	public final void change(byte x, boolean animate) {
		changeTo(x, (byte)-1, animate);
	}

	public final void setListener(FlowListener newListener) {
		listener = newListener;
	}

	public final byte getSubState() {
		return curY;
	}

	public final int getFade() {
		return step;
	}

	// State 1 counts the step up to maxSteps - 1, state 2 counts it back down to -1
	public final boolean isIdle() {
		boolean complete = false;
		if (state == 0) {
			complete = true;
		} else {
			// From a fresh animated move, calls 1 to 3 raise step to 2 and call 4 commits the new
			// position. Calls 5 to 8 count back down and fire onChangeEnd, and only call 9 returns
			// true.
			if (state == 1) {
				if (step == maxSteps - 1) {
					if (listener != null) {
						listener.onChange(lastX, lastY, newX, newY);
					}
					curX = newX;
					curY = newY;
					state = 2;
				} else {
					step++;
				}
			} else if (state == 2) {
				if (step == -1) {
					if (listener != null) {
						listener.onChangeEnd(lastX, lastY, newX, newY);
					}
					state = 0;
				} else {
					step--;
				}
			}
		}
		return complete;
	}

}
