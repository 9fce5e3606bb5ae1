package com.mellebex.android.boxit2;

/**
 * Scene callbacks with an id and frame; onSelect and onCancel also get a second pair.
 */
public interface SceneListener {
	void onPress(byte id, byte frame);
	void onSelect(byte oldId, byte oldFrame, byte id, byte frame);
	void onCancel(byte oldId, byte oldFrame, byte nextId, byte nextFrame);
}
