package com.mellebex.android.boxit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Launches BoxIt the way a device does and drives it as a player would: the test plays the
 * device's parts (a surface whose canvas draws into a Bitmap, media that MediaPlayer can play)
 * while the real GameLoop thread runs the game at its own pace.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameDriver {

    static final int WIDTH = 320, HEIGHT = 480;

    ActivityController<BoxIt> controller;
    BoxIt activity;
    BoxItView view;
    BoxGame game;
    final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "lockCanvas": return new Canvas(screen);
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return null;
                }
            });

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        controller = Robolectric.buildActivity(BoxIt.class).setup();
        activity = controller.get();
        view = (BoxItView) activity.findViewById(R.id.boxit);
        game = view.game;
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        view.surfaceCreated(holder);
    }

    @After
    public void stop() {
        view.surfaceDestroyed(holder);
    }

    /**
     * Lets the game run for ms of real time, keeping the main looper turning. SystemClock.sleep
     * only moves Robolectric's clock, while the game's thread needs real time to pass.
     */
    static void pause(long ms) {
        for (long slept = 0; slept < ms; slept += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the condition holds; fails after ms of real time. */
    static void waitFor(String what, long ms, BooleanSupplier condition) {
        for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
            assertTrue("timed out waiting for " + what, waited < ms);
            pause(20);
        }
    }

    boolean at(int state, int subState) {
        return game.flow.getState() == state && (subState < 0 || game.flow.getSubState() == subState);
    }

    /** Waits until the flow stands at state/subState with its fade over. */
    void waitAt(int state, int subState, long ms) {
        waitFor("state " + state + "/" + subState, ms, () -> at(state, subState) && game.flow.getFade() == -1);
        pause(150);
    }

    void key(int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        pause(100);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        pause(100);
    }

    void touch(int action, int x, int y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A tap: finger down, then up on the same point. */
    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        pause(100);
        touch(MotionEvent.ACTION_UP, x, y);
        pause(100);
    }

    /** Taps the centre of the first hotspot of the current screen with this group code. */
    void tapHotspot(int code) {
        Hotspot h = hotspot(code);
        assertTrue("no hotspot " + code, h != null);
        tap((h.left + h.right) / 2, (h.top + h.bottom) / 2);
    }

    Hotspot hotspot(int code) {
        for (Hotspot h : game.buttons.hotspots) {
            if (h.code == (byte) code) {
                return h;
            }
        }
        return null;
    }

    /** From launch: answers the sound question and skips to the main menu. */
    void toMainMenu() {
        waitAt(4, 6, 10000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitAt(1, -1, 5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitAt(2, -1, 5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitAt(4, 0, 15000);
    }

    /** A private part of the game, such as its menu or dialog widget. */
    <T> T part(String name) {
        return field(BoxGame.class, name, game);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> type, String name, Object owner) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The state of sound i: 0 stopped, 1 playing, 2 paused. */
    byte sound(int i) {
        return ((SoundPlayer[]) field(SoundManager.class, "sounds", game.sound))[i].state;
    }

    /** From the main menu: Play, past the hint dialog on the first starts, to the start of play. */
    void play() {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("level start", 10000, () -> at(7, 0) || at(7, 1));
        if (at(7, 0)) {
            waitAt(7, 0, 5000);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        waitAt(7, 1, 5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitAt(7, 2, 5000);
        waitFor("play", 10000, () -> game.gameState == 1);
    }

    /** From the main menu: opens the level through the level selector, past its details, to play. */
    void playLevel(int index) {
        game.initialSelection = index;
        tapHotspot(2); // Select level
        waitAt(5, -1, 5000);
        tapHotspot(index % ((GameBoard) part("levelSelector")).cellCount);
        waitAt(7, 1, 8000);
        assertEquals(index, game.selection);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitAt(7, 2, 5000);
        waitFor("play", 10000, () -> game.gameState == 1);
    }

    /** A step with an arrow key; waits until the player stands still again. */
    void step(int keyCode) {
        key(keyCode);
        waitFor("the step", 3000, () -> !game.board.active);
        pause(100);
    }

    /** The moves that solve level 1 within its gold limit. */
    void solveLevelOne() {
        for (int k : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT }) {
            step(k);
        }
    }

    /** From launch: solves level 1, goes past its results and plays level 2. */
    void toLevelTwo() {
        toMainMenu();
        play();
        solveLevelOne();
        waitAt(7, 3, 8000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        pause(300);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitAt(7, 1, 8000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitAt(7, 2, 5000);
    }

    /** Solves level 1, gives up on level 2 and stands at the score menu with a total above 0. */
    void toScoreMenu() {
        toLevelTwo();
        key(KeyEvent.KEYCODE_BACK);
        waitAt(4, 2, 5000);
        tapHotspot(5); // Give up
        waitAt(7, 5, 5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitAt(4, 4, 5000);
    }

    void save(String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        synchronized (holder) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
