package com.mellebex.android.boxit2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
    public SoundPlayer(AssetFileDescriptor descriptor, byte id, boolean loop, float volume)
    {
    	soundId = id;
        player = new MediaPlayer();

        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        
        try
        {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.setLooping(loop);
            player.setVolume(volume, volume);
            player.prepareAsync();

            state = 0;
        }
        catch(IllegalStateException ise){}
        catch(IllegalArgumentException iae) {}
        catch(IOException ioe) {}
    }
    
    @Override
    public final void onPrepared(MediaPlayer mp)
    {
    }    
    
    
    public final void play()
    {
        if( player != null && !player.isPlaying() )
        {
            player.start();
            state = 1;
        }
    }

    
    @Override
    public final void onCompletion(MediaPlayer mp)
    {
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
    public byte state;
    public byte soundId;
}
