package com.mellebex.android.boxit2;

/**
 * Receives hotspot events along with the scene group current at dispatch time.
 */
interface HotspotListener {
	public void onEnter(byte currentGroup, byte hotspotGroup);
	public void onRelease(byte currentGroup, byte hotspotGroup);
	public void onLeave(byte currentGroup, byte hotspotGroup);
}
