/*
 * Callbacks for touch hotspots, each given the active group and the hotspot's code.
 */
package com.mellebex.android.boxit2;

interface HotspotListener {
	public void onEnter(byte group, byte code);
	public void onRelease(byte group, byte code);
	public void onLeave(byte group, byte code);
}
