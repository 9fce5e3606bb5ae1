/*
 * Drives the menus, name entry, level selector, help, pause and lifecycle handling from a fresh
 * launch for each test. Input comes only as key events, taps on hotspot centres and activity or
 * view callbacks, and each step waits for the flow to settle at a state/substate pair before
 * asserting. Results are read from game fields, from private parts fetched by reflection, from
 * sound states and from the saved settings file.
 */
package com.mellebex.android.boxit2;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class MenuTest extends GameDriver {

    /**
     * Only the first wrapped line of a cell is compared, so longer labels are checked by their
     * start.
     */
    String item(int i) throws Exception {
        TextPager menu = part("scrollMenu");
        return menu.cells[i].lines[0].toString();
    }

    @Test
    public void noToTheSoundQuestionTurnsSoundOff() throws Exception {
        waitAt(4, 6, 10000);
        // Code 2 answers the sound question with no, as the two flags asserted false below show.
        tapHotspot(2);
        waitAt(1, -1, 5000);
        assertFalse(game.sound.sfxEnabled);
        assertFalse(game.sound.musicEnabled);
    }

    @Test
    public void optionsToggleTheirSettingsAndLabels() throws Exception {
        toMainMenu();
        key(KEYCODE_MENU);
        waitAt(4, 3, 5000);
        assertEquals("Controls: Left", item(2));
        assertEquals("Music: On", item(4));
        // Waiting until sound 0 plays makes the later check that it still plays after the effects
        // toggle meaningful.
        waitFor("the menu music", 2000, () -> sound(0) == 1);
        tapHotspot(3);
        waitFor("effects off", 2000, () -> !game.sound.sfxEnabled);
        assertEquals("Sound effects: Off", item(3));
        assertEquals(1, sound(0)); // the music plays on
        tapHotspot(4);
        waitFor("music off", 2000, () -> !game.sound.musicEnabled);
        assertEquals("Music: Off", item(4));
        // Music off stops sound 0 (state 0) rather than pausing it (state 2).
        assertEquals(0, sound(0));
        tapHotspot(2);
        waitFor("controls", 2000, () -> !game.controlsLeft);
        assertEquals("Controls: Right", item(2));
        save("options");
        tapHotspot(5); // Back
        waitAt(4, 0, 5000);
        play();
        // With WIDTH 320 the arrows are compared against x = 160.
        assertTrue(hotspot(112).left > WIDTH / 2); // the left and right arrows moved to the right
        assertTrue(hotspot(114).left < WIDTH / 2);
        key(KEYCODE_BACK);
        waitAt(4, 2, 5000);
        assertEquals("Music: Off", item(4));
        assertEquals("Controls: Right", item(2));
    }

    @Test
    public void nameEntryTakesKeysAndTouches() throws Exception {
        toMainMenu();
        tapHotspot(4); // Options
        waitAt(4, 3, 5000);
        tapHotspot(1); // Enter name
        waitAt(9, 0, 5000);
        // Enter with an empty name leads to substate 2, which is left again through hotspot 120.
        key(KEYCODE_ENTER); // no name yet
        waitAt(9, 2, 5000);
        tapHotspot(120); // Back
        waitAt(9, 0, 5000);
        key(KEYCODE_A);
        key(KEYCODE_N);
        // The on-screen keyboard's hotspots carry the key code as their code, so the key code
        // finds the key to tap.
        tapHotspot(KEYCODE_N); // the on-screen keyboard
        tapHotspot(KEYCODE_E);
        key(KEYCODE_X);
        key(KEYCODE_DEL);
        for (int k : new int[] { KEYCODE_B, KEYCODE_C, KEYCODE_D }) {
            key(k);
        }
        save("name-entry");
        key(KEYCODE_ENTER);
        waitAt(4, 3, 5000);
        // Trace: A, n, n (tapped), e (tapped), x deleted, then b and c fill the six letters and d
        // is dropped, giving "Annebc".
        assertEquals("Annebc", game.titleText.toString()); // six letters at most, the first upper-case
        // The file is polled for up to 2 s because the save completes on the game's own thread.
        waitFor("the save", 2000, () -> new java.io.File(activity.getFilesDir(), "boxit2.ds").exists());
        tapHotspot(1);
        waitAt(9, 0, 5000);
        key(KEYCODE_BACK); // keeps the name
        waitAt(4, 3, 5000);
    }

    @Test
    public void levelSelectorPagesLocksAndStarts() throws Exception {
        toMainMenu();
        // Selection 30 is level 31; it lands on page 1, and its cell is hotspot 6, the index
        // modulo the cell count, as in playLevel.
        game.initialSelection = 30;
        tapHotspot(2);
        waitAt(5, -1, 5000);
        GameBoard selector = part("levelSelector");
        assertEquals(1, selector.currentPage); // the page of level 31
        assertTrue(hotspot(6).enabled);
        assertFalse(hotspot(7).enabled); // level 32 is locked
        save("level-selector");
        key(KEYCODE_DPAD_LEFT);
        waitFor("page 1", 2000, () -> selector.currentPage == 0);
        // prevButtonId indexes the hotspot pool directly; on the first page that button is
        // disabled and 124 pages forward.
        assertFalse(game.buttons.hotspots[selector.prevButtonId].enabled);
        tapHotspot(124);
        waitFor("page 2", 2000, () -> selector.currentPage == 1);
        tapHotspot(120); // Back
        waitAt(4, 0, 5000);
        tapHotspot(2);
        waitAt(5, -1, 5000);
        // The selector reopens on page 1 because initialSelection is still 30, so cell 6 starts
        // level index 30.
        tapHotspot(6);
        waitAt(7, 1, 8000);
        assertEquals(30, game.selection);
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        toMainMenu();
        assertTrue(game.loadLabel(65).contains("There are 100 levels."));
        assertTrue(game.loadLabel(61).contains("version 1.0"));
        tapHotspot(5);
        waitAt(8, 0, 5000);
        TextBlock dialog = part("dialogPanel");
        Hotspot up = hotspot(121), down = hotspot(122);
        // The help text is longer than the panel, so at the top only the down arrow is enabled.
        assertTrue(dialog.lastLine < dialog.lineCount - 1);
        assertFalse(up.enabled);
        assertTrue(down.enabled);
        save("help");
        key(KEYCODE_DPAD_DOWN);
        waitFor("a scroll", 2000, () -> dialog.firstLine == 1);
        assertTrue(up.enabled);
        // Each tap must raise firstLine by exactly one; the loop ends when down disables, which
        // happens once lastLine reaches lineCount - 1.
        while (down.enabled) {
            int first = dialog.firstLine;
            tapHotspot(122);
            waitFor("a scroll", 2000, () -> dialog.firstLine == first + 1);
        }
        assertEquals(dialog.lineCount - 1, dialog.lastLine);
        tapHotspot(121);
        waitFor("a scroll up", 2000, () -> down.enabled);
        tapHotspot(120); // Back
        waitAt(4, 0, 5000);
        tapHotspot(6);
        waitAt(8, 1, 5000);
        save("about");
        key(KEYCODE_BACK);
        waitAt(4, 0, 5000);
    }

    @Test
    public void exitAsksAndEndsTheGame() throws Exception {
        toMainMenu();
        tapHotspot(7);
        waitAt(4, 1, 5000);
        // BACK on the main menu opens the same exit question (4/1) as hotspot 7.
        tapHotspot(2); // No
        waitAt(4, 0, 5000);
        key(KEYCODE_BACK);
        waitAt(4, 1, 5000);
        tapHotspot(1); // Yes
        waitFor("the end", 5000, () -> activity.isFinishing());
        assertEquals(11, game.flow.getState());
    }

    @Test
    public void pauseStopsTheClockAndContinueReturns() throws Exception {
        toMainMenu();
        play();
        key(KEYCODE_BACK);
        waitAt(4, 2, 5000);
        // timeLeft staying fixed over 2.5 s of real time shows the pause menu holds the level
        // clock.
        int time = game.timeLeft;
        pause(2500);
        assertEquals(time, game.timeLeft);
        key(KEYCODE_DPAD_CENTER); // Continue
        waitAt(7, 2, 5000);
        assertEquals(1, game.gameState);
        // MENU during play opens the same pause menu, and hotspot 116 on the play screen opens it
        // as well.
        key(KEYCODE_MENU);
        waitAt(4, 2, 5000);
        tapHotspot(1);
        waitAt(7, 2, 5000);
        tapHotspot(116); // the options button
        waitAt(4, 2, 5000);
    }

    /** Delivers the screen-off broadcast to the receiver BoxIt registered, as the device does. */
    void screenOff() {
        Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
        // Every receiver registered for screen off gets the intent directly, with the activity as
        // context.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(off.getAction())) {
                w.getBroadcastReceiver().onReceive(activity, off);
            }
        }
    }

    @Test
    public void losingFocusPausesAndFocusResumesTheMusic() throws Exception {
        toMainMenu();
        waitFor("the menu music", 2000, () -> sound(0) == 1);
        screenOff();
        waitFor("the pause", 2000, () -> sound(0) == 2);
        view.onWindowFocusChanged(true);
        waitFor("the music", 2000, () -> sound(0) == 1);
        play();
        waitFor("the game music", 2000, () -> sound(1) == 1);
        view.onWindowFocusChanged(false);
        // Focus loss during play opens the pause menu and pauses sound 1; regaining focus there
        // leaves it paused until Continue is chosen.
        waitAt(4, 2, 5000); // the pause menu, not the exit question
        assertEquals(2, sound(1));
        view.onWindowFocusChanged(true);
        pause(500);
        assertEquals(2, sound(1)); // not on the pause menu
        key(KEYCODE_DPAD_CENTER);
        waitAt(7, 2, 5000);
        assertEquals(1, sound(1));
    }

    @Test
    public void savedSettingsComeBackOnTheNextLaunch() throws Exception {
        toMainMenu();
        tapHotspot(4);
        waitAt(4, 3, 5000);
        tapHotspot(4); // music off
        tapHotspot(2); // controls right
        waitFor("toggles", 2000, () -> !game.controlsLeft && !game.sound.musicEnabled);
        tapHotspot(1);
        waitAt(9, 0, 5000);
        key(KEYCODE_J);
        key(KEYCODE_O);
        // These fields are set before Enter so the save that follows writes them; stop and launch
        // then start a new activity within the same test.
        game.initialSelection = 5;
        game.levelProgress[2] = 4;
        key(KEYCODE_ENTER);
        waitAt(4, 3, 5000);
        stop();
        launch();
        // The values are checked at the sound question, before any answer could change the sound
        // flags.
        waitAt(4, 6, 10000); // read back before the sound question is answered
        assertEquals("Jo", game.titleText.toString());
        assertEquals(5, game.initialSelection);
        assertEquals(4, game.levelProgress[2]);
        assertFalse(game.sound.musicEnabled);
        toMainMenu();
        tapHotspot(4);
        waitAt(4, 3, 5000);
        assertEquals("Controls: Right", item(2));
    }

    @Test
    public void rotationKeepsTheRunningGame() throws Exception {
        toMainMenu();
        BoxGame running = game;
        // recreate replaces the activity, yet its new view must hold the same BoxGame instance.
        controller.recreate();
        assertSame(running, ((BoxItView) controller.get().findViewById(R.id.boxit)).game);
    }
}
