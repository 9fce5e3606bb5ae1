package com.mellebex.android.boxit2;

public final class Hotspot {
	public short left, top, right, bottom;
	public boolean enabled;
	public byte group;
	public boolean hovered;
	
	/**
	 * group -1 marks a free slot that Hotspots may claim and skips when dispatching.
	 */
	public Hotspot() {
		left = top = right = bottom = 0;
		enabled = true;
		group = -1;
		hovered = false;
	}
}
