/*
 * Exercises play through the game driver the tests inherit: key presses, taps and held touches go
 * in, and each test checks the game object's fields, the play counts returned by sound, or the
 * flow's state and sub-state via waitAt. Most tests reach the main menu and start the first level
 * before acting. Waits carry timeouts because the game advances on its own loop. Named calls to
 * save mark the screens worth keeping.
 */
package com.mellebex.android.boxit2;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameDriver {

    @Test
    public void playStartsWithTheHintThenTheLevelDetails() throws Exception {
        toMainMenu();
        key(KEYCODE_DPAD_CENTER);
        waitAt(7, 0, 10000);
        // Starting play from the menu shows exactly one hint, so hintDialogs reads 1 here.
        assertEquals(1, game.hintDialogs);
        save("hint");
        key(KEYCODE_DPAD_CENTER);
        waitAt(7, 1, 5000);
        assertEquals(0, game.selection);
        save("level-details");
        key(KEYCODE_DPAD_CENTER);
        waitAt(7, 2, 5000);
        // gameState can still be 0 or below while the level details close, so the test waits for 1
        // instead of asserting it at once.
        assertTrue(game.gameState <= 0);
        waitFor("play", 10000, () -> game.gameState == 1);
        save("play");
    }

    @Test
    public void walkingAndPushing() throws Exception {
        toMainMenu();
        play();
        // The first level starts the player at column 2, row 2, as RulesTest also checks.
        assertEquals(2, game.board.getColumn());
        step(KEYCODE_DPAD_LEFT);
        step(KEYCODE_DPAD_LEFT); // wall
        // One step left reaches column 1; the second step hits the wall and leaves the column
        // unchanged.
        assertEquals(1, game.board.getColumn());
        step(KEYCODE_DPAD_DOWN);
        step(KEYCODE_DPAD_RIGHT); // a box with another box behind it
        assertEquals(1, game.board.getColumn());
        // Pushing into a box that has another box behind it moves neither box, and sound 6 is not
        // played.
        assertEquals(2, game.boxes[1].col);
        assertEquals(0, sound(6));
        step(KEYCODE_DPAD_UP);
        step(KEYCODE_DPAD_RIGHT);
        step(KEYCODE_DPAD_RIGHT);
        step(KEYCODE_DPAD_UP); // the box above is against the wall
        assertEquals(2, game.board.getRow());
        // Pushing a box that is against the wall leaves the player on row 2 and plays sound 6
        // once.
        assertEquals(1, sound(6));
        save("pushing");
    }

    @Test
    public void touchArrowsWalkWhileHeld() throws Exception {
        toMainMenu();
        play();
        Hotspot down = hotspot(113);
        // Integer division gives the centre of hotspot 113's rectangle.
        int x = (down.left + down.right) / 2, y = (down.top + down.bottom) / 2;
        touch(android.view.MotionEvent.ACTION_DOWN, x, y);
        // While the press is held, steps repeat, so at least two moves arrive without another
        // event.
        waitFor("two steps", 3000, () -> game.board.getMoves() >= 2);
        // Two readings half a second apart must match, which proves the repeat stopped once the
        // touch slid to (0, 0).
        touch(android.view.MotionEvent.ACTION_MOVE, 0, 0); // slides off: stops
        pause(500);
        int moves = game.board.getMoves();
        pause(500);
        assertEquals(moves, game.board.getMoves());
        // A tap gives exactly one step; the pause after it shows that nothing repeats.
        tapHotspot(112);
        waitFor("a step up", 3000, () -> game.board.getMoves() == moves + 1);
        pause(500);
        assertEquals(moves + 1, game.board.getMoves());
    }

    @Test
    public void undoStepsBackAndPullsTheBox() throws Exception {
        toMainMenu();
        play();
        // Box 1 moves from row 3 to row 4, and sound 7 plays once.
        step(KEYCODE_DPAD_DOWN); // pushes the box onto its target
        assertEquals(4, game.boxes[1].row);
        assertEquals(1, sound(7));
        // A box's state is read only after updateBoxStates runs; state 1 means the box is on a
        // target.
        game.updateBoxStates();
        assertEquals(1, game.boxes[1].state);
        // The centre key undoes the push: the player returns to row 2 and box 1 is pulled back to
        // row 3.
        step(KEYCODE_DPAD_CENTER);
        assertEquals(2, game.board.getRow());
        assertEquals(3, game.boxes[1].row);
        step(KEYCODE_DPAD_RIGHT);
        tapHotspot(117); // the undo button
        // board.active must be false as well, so that the column is read after the step has
        // finished.
        waitFor("the step back", 3000, () -> game.board.getColumn() == 2 && !game.board.active);
        // Undoing a plain walk leaves the box where it is.
        assertEquals(3, game.boxes[1].row);
        step(KEYCODE_DPAD_RIGHT);
        game.selector.show((byte) 2, (byte) 2); // a hint marker on the cell behind
        // The marker sits on column 2, row 2, where the undo would lead, so the player stays on
        // column 3.
        step(KEYCODE_DPAD_CENTER);
        assertEquals(3, game.board.getColumn());
    }

    @Test
    public void theHintMarkerGrowsHoldsShrinksAndBlocks() throws Exception {
        toMainMenu();
        play();
        game.selector.show((byte) 2, (byte) 1); // above the player
        // The marker above the player blocks this step, so the row stays at 2.
        step(KEYCODE_DPAD_UP);
        assertEquals(2, game.board.getRow());
        game.selector.column = game.selector.row = -1;
        // Moving startTime back by 10 s is expected to make a new marker appear within the 2 s
        // wait.
        game.startTime -= 10000;
        waitFor("the marker", 2000, () -> game.selector.column != -1);
        int col = game.selector.column, row = game.selector.row;
        waitFor("the full marker", 3000, () -> game.selector.sequence == 1);
        // Sequence 1 is the full-size phase, and its value is 38.
        assertEquals(38, game.selector.currentValue());
        save("hint-marker");
        // Moving elapsedTime back by 5 s ends the hold, so the marker shrinks and clears to column
        // -1.
        game.elapsedTime -= 5000;
        waitFor("the marker gone", 3000, () -> game.selector.column == -1);
        assertTrue(game.isWalkable(game.tileAt(col, row)));
    }

    @Test
    public void whenTheClockRunsOutTheLevelEnds() throws Exception {
        toMainMenu();
        play();
        int time = game.timeLeft;
        pause(2500);
        assertTrue(game.timeLeft < time);
        // With one unit left, play ends on a following frame.
        game.timeLeft = 1;
        // subState leaves 0 on the frame after the one that ends play and plays its sound
        waitFor("time up", 3000, () -> game.gameState == 2 && game.subState > 0);
        // Sound 5 plays once when time runs out.
        assertEquals(1, sound(5));
        waitAt(7, 5, 10000);
        save("time-up");
        key(KEYCODE_DPAD_CENTER);
        waitAt(4, 0, 5000);
    }

    @Test
    public void solvingALevelScoresAndLeadsToTheNext() throws Exception {
        toMainMenu();
        play();
        solveLevelOne();
        waitFor("solved", 2000, () -> game.gameState == 3);
        assertEquals(1, sound(4));
        // Solving in 5 moves earns gold (5 in levelProgress[0]). Gold's 600 bonus plus the time
        // and moves bonuses puts the total above 600.
        assertEquals(5, game.levelProgress[0]);
        assertEquals(1, game.goldCount);
        int total = game.totalScore;
        assertTrue(total > 600);
        waitAt(7, 3, 8000);
        assertEquals(0, game.subState);
        save("medal");
        key(KEYCODE_DPAD_CENTER);
        waitFor("the breakdown", 2000, () -> game.subState == 2);
        assertEquals(total, game.levelScore);
        save("results");
        key(KEYCODE_DPAD_CENTER);
        waitAt(7, 1, 8000);
        // The next level is selected and unlocked (progress 1). The save file is written in the
        // background, so the test waits for it.
        assertEquals(1, game.selection);
        assertEquals(1, game.levelProgress[1]);
        assertEquals(1, game.initialSelection);
        waitFor("the save", 2000, () -> new java.io.File(activity.getFilesDir(), "boxit2.ds").exists());
    }

    @Test
    public void afterTheLastLevelTheGameIsCompleted() throws Exception {
        toMainMenu();
        play();
        // Selection 99 makes the solved level count as the last one, so the breakdown ends in
        // sub-state 3 and leads to the completed screen.
        game.selection = 99;
        solveLevelOne();
        waitAt(7, 3, 8000);
        key(KEYCODE_DPAD_CENTER);
        waitFor("the breakdown", 2000, () -> game.subState == 3);
        key(KEYCODE_DPAD_CENTER);
        waitAt(7, 4, 8000);
        save("game-completed");
        key(KEYCODE_DPAD_CENTER);
        waitAt(4, 4, 5000); // the score menu, as the total is above 0
    }

    @Test
    public void restartTakesTheRetryChargeAndGiveUpEndsTheLevel() throws Exception {
        toLevelTwo();
        int total = game.totalScore;
        tapHotspot(118); // exit
        waitAt(4, 7, 5000);
        tapHotspot(2); // No
        waitAt(7, 2, 5000);
        tapHotspot(118);
        waitAt(4, 7, 5000);
        tapHotspot(1); // Yes
        waitAt(7, 1, 8000);
        // Restarting costs 300 from the total score.
        assertEquals(total - 300, game.totalScore);
        key(KEYCODE_DPAD_CENTER);
        waitAt(7, 2, 5000);
        key(KEYCODE_BACK);
        waitAt(4, 2, 5000);
        tapHotspot(5); // Give up
        // Giving up ends the level at the same state and sub-state (7, 5) as running out of time.
        waitAt(7, 5, 5000);
    }

    @Test
    public void aLargeMapScrollsWithThePlayer() throws Exception {
        toMainMenu();
        playLevel(19);
        assertTrue(game.tallMap);
        assertEquals(-64, game.offsetY); // the start row in the middle of the view
        for (int i = 0; i < 9; i++) {
            step(KEYCODE_DPAD_DOWN);
        }
        save("scrolled");
        // Nine steps down from the start row 9 reach row 18.
        assertEquals(18, game.board.getRow());
        // Near the bottom, the offset is clamped so the map's last row meets the view's lower
        // edge.
        assertEquals(game.viewHeight - game.mapRows * game.tileHeight, game.offsetY); // at the map's bottom edge
    }

    @Test
    public void boxesOnRowsBeyondTheColumnCountAreDrawn() throws Exception {
        toMainMenu();
        playLevel(23); // level 24: 7 columns, its box on row 8
        save("box-below-the-columns");
        int w = game.imageWidth(44), h = game.imageHeight(44);
        // The target point is the centre of image 44 as drawn at column 3, row 8, including
        // boxOffsetY.
        int x = game.offsetX + 3 * game.tileWidth + w / 2, y = game.offsetY + 8 * game.tileHeight + game.boxOffsetY + h / 2;
        synchronized (holder) {
            assertEquals(game.image(44).getPixel(w / 2, h / 2), screen.getPixel(x, y));
        }
    }
}
