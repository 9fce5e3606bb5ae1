/*
 * Registers hit rectangles in free slots and routes press and release events at a point to one
 * listener. addHotspot fills the first free slot, and dispatchEvent tests every claimed, enabled
 * rectangle. Callbacks always receive currentGroup, which is the group passed to the most recent
 * addHotspot, not a group stored per hotspot.
 */
package com.mellebex.android.boxit2;

/**
 * Fixed pool of 30 hit rectangles; free slots have code -1.
 */
public final class Hotspots {
	public byte currentGroup;
	private HotspotListener listener;
	public Hotspot[] hotspots;
	
	public Hotspots() {
		currentGroup = -1;
		listener = null;
		hotspots = new Hotspot[30];
		for (int i = 0; i < hotspots.length; i++)
			hotspots[i] = new Hotspot();
	}
	
	/**
	 * Returns the slot index used by setEnabled and isEnabled, or -1 when all slots are claimed;
	 * bounds are narrowed to short.
	 */
	public final int addHotspot(byte sceneGroup, byte code, int left, int top, int right, int bottom, boolean enabled) {
		if (hotspots != null) {
			for (int i = 0; i < hotspots.length; i++) {
				if (hotspots[i].code == -1) {
					currentGroup = sceneGroup;
					hotspots[i].code = code;
					hotspots[i].left = (short)left;
					hotspots[i].top = (short)top;
					hotspots[i].right = (short)right;
					hotspots[i].bottom = (short)bottom;
					hotspots[i].enabled = enabled;
					return i;
				}
			}
		}
		return -1;
	}
	
	public final void dispatchEvent(byte event, int x, int y) {
		if (hotspots != null) {
			for (int i = 0; i < hotspots.length; i++) {
				if (	hotspots[i].code != -1 && hotspots[i].enabled) {
					// Containment is inclusive on all four edges.
					if (	hotspots[i].left <= x && x <= hotspots[i].right &&
							hotspots[i].top  <= y && y <= hotspots[i].bottom) {
						switch (event) {
							case 0: // Pressed
								hotspots[i].hovered = true;
								if (listener != null)
									listener.onEnter(currentGroup, hotspots[i].code);
								break;
							case 1: // Released
								hotspots[i].hovered = false;
								if (listener != null)
									listener.onRelease(currentGroup, hotspots[i].code);
								break;
							default:
								break;
						}
					} else if (hotspots[i].hovered == true) {
						hotspots[i].hovered = false;
						if (listener != null)
							listener.onLeave(currentGroup, hotspots[i].code);
					}
				}
			}
		}
	}
	
	public final void setEnabled(int index, boolean enabled) {
		if (hotspots != null && index >= 0 && index < hotspots.length && hotspots[index].code != -1) {
			hotspots[index].enabled = enabled;
		}
	}
	
	public final void setListener(HotspotListener listener) {
		this.listener = listener;
	}
	
	public final boolean isEnabled(int index) {
		if (hotspots != null && index >= 0 && index < hotspots.length && hotspots[index].code != -1) {
			return hotspots[index].enabled;
		}
		return false;
	}
}
