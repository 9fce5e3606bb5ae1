/*
 * Hosts the game screen. On creation it registers a receiver for screen on/off broadcasts and
 * hooks BoxItView up as its own surface callback. It then gives the view a BoxGame: the one
 * retained across a configuration change, or a new one. onRetainNonConfigurationInstance hands
 * that same BoxGame back, so a rotation keeps the game state.
 */
package com.mellebex.android.boxit2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;

public class BoxIt extends Activity {

    private BoxItView view;
    private BroadcastReceiver screenReceiver;

    /**
     * Screen off is passed on as a loss of window focus, so the view pauses the game and its
     * sounds. Screen on changes nothing here.
     */
    public final void handleScreenEvent(Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            view.onWindowFocusChanged(false);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, filter);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        view = (BoxItView) findViewById(R.id.boxit);
        BoxItView boxItView = view;
        BoxGame boxGame = (BoxGame) getLastNonConfigurationInstance();
        boxItView.getHolder().addCallback(boxItView);
        if (boxGame != null) {
            boxItView.game = boxGame;
        } else {
            boxItView.game = new BoxGame(boxItView.context);
        }
        boxItView.setFocusableInTouchMode(true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered on every destroy: a recreated activity registers its own in onCreate.
        unregisterReceiver(screenReceiver);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (view != null) {
            return view.game;
        } else {
            return super.onRetainNonConfigurationInstance();
        }
    }
}
