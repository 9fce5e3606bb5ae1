/*
 * Plays one sound asset through its own MediaPlayer, which is prepared asynchronously. state is 0
 * when stopped, 1 when playing or waiting to play, and 2 when paused. play() and onPrepared() are
 * synchronized, so a play() that arrives before preparation finishes is recorded in state and then
 * started by onPrepared().
 */
package com.mellebex.android.boxit2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
    public SoundPlayer(AssetFileDescriptor descriptor, byte type, boolean loop, float volume)
    {
    	this.type = type;
        player = new MediaPlayer();

        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        
        try
        {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.setLooping(loop);
            player.setVolume(volume, volume);
            player.prepareAsync();

            // Setup exceptions are swallowed, and prepared then stays false, so play() only sets
            // state.
            state = 0;
        }
        catch(IllegalStateException ise){}
        catch(IllegalArgumentException iae) {}
        catch(IOException ioe) {}
    }
    
    @Override
    public final synchronized void onPrepared(MediaPlayer mp)
    {
        prepared = true;

        // a play that came while preparing starts now
        if( state == 1 )
            mp.start();
    }    
    
    
    public final synchronized void play()
    {
        if( player != null && !player.isPlaying() )
        {
            if( prepared )
                player.start();
            state = 1;
        }
    }

    
    @Override
    public final void onCompletion(MediaPlayer mp)
    {
        // A non-looping sound is rewound on completion, so the next play() starts from the
        // beginning.
        if( !mp.isLooping() )
            stop();
    }    

    
    public final void stop()
    {
        if( player != null )
        {
            try
            {
                if(player.isPlaying())
                    player.pause();

                // Rewinding to 0 is what sets stop apart from pause(), which keeps the position.
                player.seekTo(0);
            
                state = 0;
            }
            catch(IllegalStateException ise){}
        }
    }    

    
    public final void pause()
    {
        if( player != null )
        {
            try
            {
                if(player.isPlaying())
                    player.pause();

                state = 2;
            }
            catch(IllegalStateException ise){}
        }
    }    


    private MediaPlayer player;
    private boolean prepared;
    public byte state;
    public byte type;
}
