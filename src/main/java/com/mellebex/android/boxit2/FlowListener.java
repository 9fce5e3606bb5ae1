package com.mellebex.android.boxit2;

/**
 * Flow callbacks with a state and substate; onChange and onChangeEnd also get the previous pair.
 */
public interface FlowListener {
	void onChangeStart(byte state, byte subState);
	void onChange(byte oldState, byte oldSubState, byte state, byte subState);
	void onChangeEnd(byte oldState, byte oldSubState, byte state, byte subState);
}
