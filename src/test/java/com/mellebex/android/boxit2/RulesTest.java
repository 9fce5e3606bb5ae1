package com.mellebex.android.boxit2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules the jobs rest on, checked on the game's own parts without its loop. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    BoxGame game;
    final List<String> calls = new ArrayList<>();

    @Before
    public void build() {
        game = new BoxGame(RuntimeEnvironment.getApplication());
        game.viewWidth = 320;
        game.viewHeight = 480;
    }

    @Test
    public void levelBytesAreReadIntoTheBoard() {
        game.loadLevel(0);
        assertEquals(55, game.timeLeft);
        assertEquals(5, game.goldMoves);
        assertEquals(13, game.silverMoves);
        assertEquals(18, game.bronzeMoves);
        assertEquals(10, game.mapColumns);
        assertEquals(6, game.mapRows);
        assertEquals(2, game.board.getColumn());
        assertEquals(2, game.board.getRow());
        assertEquals(3, game.boxCount);
        assertTrue(game.boxes[0].isAt(3, 1) && game.boxes[1].isAt(2, 3) && game.boxes[2].isAt(3, 3));
        assertTrue(game.targets[0].matches(5, 1) && game.targets[1].matches(3, 3) && game.targets[2].matches(2, 4));
        assertFalse(game.isWalkable(game.tileAt(0, 2)));
        assertTrue(game.isWalkable(game.tileAt(5, 1)));
        game.updateBoxStates();
        assertEquals(1, game.boxes[2].state); // already on its target
        assertFalse(game.isSolved());
        game.loadLevel(19); // 8 x 20: pieces drawn over the player lie beyond cell 127
        assertTrue(game.tallMap && !game.wideMap);
        assertEquals(3, game.wallIndices.length);
        assertTrue((game.wallIndices[0] & 255) > 127);
    }

    @Test
    public void medalLimitsAndScore() {
        game.loadLevel(0);
        int[][] expected = { { 5, 600 }, { 13, 350 }, { 18, 150 }, { 19, 50 } }; // moves, medal bonus
        for (int[] e : expected) {
            game.board.reset(2, 2, 32, 32, 320, 480);
            for (int m = 0; m < e[0]; m++) {
                game.board.active = false;
                game.board.move(m % 2 == 0 ? 6 : 7);
            }
            int score = game.computeScore();
            assertEquals(e[1], game.medalBonus);
            assertEquals(350, game.timeBonus); // the whole time left
            assertEquals(350 + e[1] / 10, game.movesBonus, 1);
            assertEquals(game.timeBonus + game.movesBonus + game.medalBonus, score);
        }
        game.timeLeft = 11; // a fifth of the time left
        game.selection = 9; // the tenth level: the whole medal medalBonus again as moves medalBonus
        game.computeScore();
        assertEquals(70, game.timeBonus, 1);
        assertEquals(70 + 50, game.movesBonus, 1);
    }

    @Test
    public void keysPressedReleasedAndHeld() {
        assertEquals(0x80000000 | 1, BoxGame.keyMask(19));
        assertEquals(0x80000000 | 8, BoxGame.keyMask(21));
        assertEquals(0x80000000 | 128, BoxGame.keyMask(29));
        assertEquals(0x80000000 | 512, BoxGame.keyMask(66));
        assertEquals(0x80000000, BoxGame.keyMask(24)); // any other key: only "a key"
        game.addPendingFlag(19);
        game.updateFrame();
        assertTrue(game.hasFrameFlag(1) && game.hasFrameFlag(0x80000000));
        assertTrue((game.heldKeys & 1) != 0); // held
        game.updateFrame();
        assertFalse(game.hasFrameFlag(1)); // a press is seen in one frame only
        assertTrue((game.heldKeys & 1) != 0);
        game.addNextFlag(19);
        game.updateFrame();
        assertEquals(0, game.heldKeys);
        game.addPendingFlag(20); // pressed and let go between two frames
        game.addNextFlag(20);
        game.updateFrame();
        assertTrue(game.hasFrameFlag(2));
        assertEquals(0, game.heldKeys & 2);
    }

    @Test
    public void hotspotsReportPressLiftSlideOffAndSkipDisabled() {
        Hotspots spots = new Hotspots();
        spots.setListener(new HotspotListener() {
            public void onEnter(byte g, byte c) { calls.add("enter " + c); }
            public void onRelease(byte g, byte c) { calls.add("release " + c); }
            public void onLeave(byte g, byte c) { calls.add("leave " + c); }
        });
        int a = spots.addHotspot((byte) 2, (byte) 7, 0, 0, 10, 10, true);
        int b = spots.addHotspot((byte) 2, (byte) 8, 20, 0, 30, 10, false);
        spots.dispatchEvent((byte) 0, 5, 5);
        spots.dispatchEvent((byte) 1, 10, 10); // edges count
        spots.dispatchEvent((byte) 0, 5, 5);
        spots.dispatchEvent((byte) 2, 50, 50);
        spots.dispatchEvent((byte) 0, 25, 5); // disabled
        assertEquals(List.of("enter 7", "release 7", "enter 7", "leave 7"), calls);
        spots.setEnabled(b, true);
        assertTrue(spots.isEnabled(b) && spots.isEnabled(a));
        for (int i = 2; i < 30; i++) {
            spots.addHotspot((byte) 2, (byte) i, 0, 0, 1, 1, true);
        }
        assertEquals(-1, spots.addHotspot((byte) 2, (byte) 99, 0, 0, 1, 1, true));
    }

    @Test
    public void textIsLaidOutIntoLines() {
        StringBuffer[] lines = { new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer() };
        long one = game.wrapText(lines, "Play", 300);
        assertEquals(1, (one >> 16) & 0xffff);
        assertEquals(game.textMetrics.stringWidth("Play"), one >> 32);
        assertEquals("Play", lines[0].toString());
        long split = game.wrapText(lines, "Game over|Tap", 300);
        assertEquals(2, (split >> 16) & 0xffff);
        assertEquals("Game over", lines[0].toString());
        assertEquals("Tap", lines[1].toString());
        int narrow = game.textMetrics.stringWidth("Push the") + 2;
        long wrapped = game.wrapText(lines, "Push the boxes", narrow);
        assertEquals(2, (wrapped >> 16) & 0xffff);
        assertEquals("Push the", lines[0].toString());
        assertEquals("boxes", lines[1].toString());
        long cut = game.wrapText(lines, "WWWWWWWWWW", game.textMetrics.stringWidth("WWWW"));
        assertTrue(((cut >> 16) & 0xffff) >= 3); // a word wider than a line is cut
        assertEquals("WWWW", lines[0].toString());
        assertEquals(0L, game.wrapText(null, null, 100));
    }

    @Test
    public void theFlowFadesOutChangesAndFadesIn() {
        Flow flow = new Flow();
        flow.setListener(new FlowListener() {
            public void onChangeStart(byte state, byte subState) { calls.add("start " + state + "/" + subState); }
            public void onChange(byte a, byte b, byte state, byte subState) { calls.add("change " + state + "/" + subState); }
            public void onChangeEnd(byte a, byte b, byte state, byte subState) { calls.add("end " + state + "/" + subState); }
        });
        flow.change((byte) 4, false);
        assertEquals(List.of("change 4/-1"), calls);
        assertTrue(flow.isIdle());
        flow.changeTo((byte) 7, (byte) 2, true);
        assertEquals("start 7/2", calls.get(1));
        int[] fades = new int[8];
        for (int i = 0; i < 8; i++) {
            assertFalse(flow.isIdle());
            fades[i] = flow.getFade();
        }
        assertArrayEquals(new int[] { 0, 1, 2, 2, 1, 0, -1, -1 }, fades);
        assertTrue(flow.isIdle());
        assertEquals(List.of("change 4/-1", "start 7/2", "change 7/2", "end 7/2"), calls);
        assertEquals(7, flow.getState());
        assertEquals(2, flow.getSubState());
    }

    @Test
    public void theSaveFileIsReadBack() {
        game.sound.sfxEnabled = false;
        game.controlsLeft = false;
        game.initialSelection = 12;
        game.hintDialogs = 2;
        game.levelProgress[11] = 5;
        game.titleText.append("Mia");
        game.authorText.append("42");
        new SaveTask(game).run();
        BoxGame next = new BoxGame(RuntimeEnvironment.getApplication());
        next.loadGame();
        assertFalse(next.sound.sfxEnabled);
        assertTrue(next.sound.musicEnabled);
        assertFalse(next.controlsLeft);
        assertEquals(12, next.initialSelection);
        assertEquals(2, next.hintDialogs);
        assertEquals(5, next.levelProgress[11]);
        assertEquals("Mia", next.titleText.toString());
        assertEquals("42", next.authorText.toString());
    }

    @Test
    public void theHintMarkerTurnsFullFromAnyFrame() {
        SequenceTimer marker = new SequenceTimer();
        marker.show((byte) 1, (byte) 1);
        marker.tick();
        marker.tick(); // the second, middle-sized frame
        marker.switchToSecond();
        assertEquals(38, marker.currentValue());
    }

    @Test
    public void aServerRecordWithAnEmptyValueKeepsTheNextKey() throws Exception {
        Method parse = ServerRequest.class.getDeclaredMethod("parseResponse", BufferedReader.class);
        parse.setAccessible(true);
        Vector<?> records = (Vector<?>) parse.invoke(new ServerRequest(),
                new BufferedReader(new StringReader("id=\0\0\0\0place=\0\0\0\u00014")));
        assertEquals(2, records.size());
        assertEquals("", ((StringPair) records.get(0)).value);
        assertEquals("place", ((StringPair) records.get(1)).key);
        assertEquals("4", ((StringPair) records.get(1)).value);
    }

    @Test
    public void aSoundPlayedWhilePreparingStartsOncePrepared() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        BoxGame fresh = new BoxGame(RuntimeEnvironment.getApplication());
        fresh.sound.play((byte) 0);
        shadowOf(Looper.getMainLooper()).idle();
        SoundPlayer music = ((SoundPlayer[]) GameDriver.field(SoundManager.class, "sounds", fresh.sound))[0];
        assertTrue(((MediaPlayer) GameDriver.field(SoundPlayer.class, "player", music)).isPlaying());
    }
}
