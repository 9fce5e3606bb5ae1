/*
 * SurfaceView that feeds input into the shared BoxGame and controls the render thread's lifetime.
 * Keys go to the game's history and its pending and next flags, and touches go to game.buttons as
 * action codes. Focus changes set pause flags that the loop reads. surfaceCreated starts a
 * GameLoop on the surface and surfaceDestroyed stops and joins it, so game must be assigned before
 * the surface is created.
 */
package com.mellebex.android.boxit2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BoxItView extends SurfaceView implements SurfaceHolder.Callback {

    private GameLoop renderThread;

    private long lastTime = 0;
    private long frameTime = 0;

    public BoxGame game;

    Context context;

    public BoxItView(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
        context = _context;
    }

    public BoxItView(Context _context, AttributeSet _attrs, int defStyle) {
        super(_context, _attrs, defStyle);
        context = _context;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        game.history.setPendingKey(keyCode); // name entry types it as it does an on-screen key
        game.addPendingFlag(keyCode);
        // A key is consumed when its game mask has any of the low 31 bits set; any other key falls
        // through to the default handling.
        if ((BoxGame.keyMask(keyCode) & 0x7FFFFFFF) != 0) {
            return true;
        } else {
            return super.onKeyDown(keyCode, msg);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {

        game.addNextFlag(keyCode);
        if ((BoxGame.keyMask(keyCode) & 0x7FFFFFFF) != 0) {
            return true;
        } else {
            return super.onKeyUp(keyCode, msg);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Actions map to codes 0 for down, 1 for up and 2 for move. Cancel and other actions are
        // dropped, yet the event is still reported as handled.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                game.buttons.dispatchEvent((byte) 0, (int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                game.buttons.dispatchEvent((byte) 1, (int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                game.buttons.dispatchEvent((byte) 2, (int) event.getX(), (int) event.getY());
                break;
        }

        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        return super.onTrackballEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean _hasWindowFocus) {

        // Losing focus pauses all sounds once; musicResumePending keeps a second focus loss from
        // pausing again. Gaining focus does not resume anything here.
        game.paused = !_hasWindowFocus;
        if (_hasWindowFocus) {
            game.resumeRequested = true;
        } else {
            game.pauseRequested = true;
            if (!game.musicResumePending) {
                game.sound.pauseAll();
                game.musicResumePending = true;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if (this.game != null) {
            this.game.viewWidth = width;
            this.game.viewHeight = height;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // A fresh thread is made on every surface creation, because a finished Thread cannot be
        // started again.
        renderThread = new GameLoop(holder, context, this.game);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        boolean retry = true;
        renderThread.setRunning(false);

        // join is retried until it completes without interruption, so this callback does not
        // return while the loop may still draw on the surface.
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
}
