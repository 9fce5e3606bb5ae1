package com.mellebex.android.boxit2;

public final class Hotspot {
	public short left, top, right, bottom;
	public boolean enabled;
	public byte code;
	public boolean hovered;
	
	/**
	 * code -1 marks a free slot that Hotspots may claim and skips when dispatching.
	 */
	public Hotspot() {
		left = top = right = bottom = 0;
		enabled = true;
		code = -1;
		hovered = false;
	}
}
