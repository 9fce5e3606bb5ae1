package com.mellebex.android.boxit2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public final class SoundManager {
	private SoundPlayer[] sounds;
	boolean sfxEnabled, musicEnabled;

	/**
	 * The four arrays are read by the same index, so types, loop and gains need at least
	 * names.length entries.
	 */
	public SoundManager(Context context, String[] names, byte[] types, boolean[] loop, byte[] gains) {
		sounds = new SoundPlayer[names.length];
        AssetFileDescriptor fd = null;
        for (int i = 0; i < sounds.length; i++) {
	        try {
	        	fd = context.getAssets().openFd("sound/"  + names[i]);
	        } catch (IOException e) {
	        } finally {
	        	// Placed in finally so every slot gets a SoundPlayer; gains are percentages, so 80
	        	// becomes 0.8f.
	        	sounds[i] = new SoundPlayer(fd, types[i], loop[i], (float)gains[i] / 100.0f);
	        }
        }
        sfxEnabled = true;
        musicEnabled = true;
	}
	
	public final void pauseAll() {
		if (sounds != null)
	        for (int i = 0; i < sounds.length; i++)
	        	if (sounds[i].state == 1) // Playing
	        		sounds[i].pause();
	}
	
	public final void play(byte id) {
		// Type 0 plays only with music enabled and 1 only with effects enabled; other type
		// values never play.
		if (sounds != null && id >= 0 && id < sounds.length && 
				((sounds[id].type == 0 && musicEnabled) || ((sounds[id].type == 1 && sfxEnabled))))
			sounds[id].play();
	}
	
	public final void resume() {
		if (sounds != null)
			for (int i = 0; i < sounds.length; i++)
				if (sounds[i].state == 2) // Paused
					play((byte)i);
	}
	
	public final void stop(byte id) {
		if (sounds != null &&
				id >= 0 && id < sounds.length &&
				(sounds[id].state == 1
				|| sounds[id].state == 2)) {
			sounds[id].stop();
		}
	}
	
	public final void stopAll() {
		if (sounds != null)
			for (int i = 0; i < sounds.length; i++)
				stop((byte)i);
	}
	
	public final byte getMusicMode() {
		// Reports the state of sound 1, or -1 when there are fewer than two sounds.
		if (sounds != null && 1 < sounds.length)
			return sounds[1].state;
		return (byte)-1;
	}
}
