package com.mellebex.android.boxit2;

/**
 * Steps through fixed value sequences; each tick advances time by 100.
 */
final class SequenceTimer {
	// The 8 low bits of each entry hold the value, the 16 bits above them hold the duration
	private static int[][] sequences = {
		{
			(150 << 8) | 35,
			(150 << 8) | 36,
			(150 << 8) | 37,
		},
		{
			(500 << 8) | 38,
		},
		{
			(150 << 8) | 37,
			(150 << 8) | 36,
			(150 << 8) | 35,
		}
	};
	/**
	 * Example entry: (150 << 8) | 35 gives duration 150 and value 35; values must fit in 8 bits
	 * and durations in 16.
	 */
	public byte column;
	public byte row;
	private long elapsed, nextTime;
	private int step;
	public int sequence; // Index of the current sequence
	public SequenceTimer() {
		column = (byte)-1;
		row = (byte)-1;
	}
	private int currentDuration() {
		return ((sequences[sequence][step] >> 8) & 0xffff);
	}
	public final int currentValue() {
		return (sequences[sequence][step] & 0xff);
	}
	public final void show(byte code, byte value) {
		this.column = code;
		this.row = value;
		setSequence(0);
	}
	public final void setSequence(int which) { // Restarts the timer on the given sequence
		sequence = which;
		step = 0;
		elapsed = 0L;
		nextTime = elapsed + (long)currentDuration();
	}
	public final void switchToSecond() { // Switches to sequence 1
		if (step < sequences[sequence].length)
			setSequence(1);
	}
	public final boolean tick() { // Advances the timer by 100, returns true when the sequence wraps around
		elapsed += 100L;
		// One tick can cross several step boundaries; with 150-long steps the second tick reaches
		// 200 and moves to step 1 with nextTime 300.
		while (nextTime <= elapsed) {
			if (++step >= sequences[sequence].length) {
				// Returns as soon as the sequence wraps, leaving step at 0.
				step = 0;
				nextTime += (long)currentDuration();
				return true;
			}
			nextTime += (long)currentDuration();
		}
		return false;
	}
}
