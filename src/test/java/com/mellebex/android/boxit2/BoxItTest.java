/*
 * Checks the first screens after a fresh launch: the sound question in the scroll menu, then the
 * main menu's page, its item labels, a saved screenshot and both sound flags left on after the
 * question is answered.
 */
package com.mellebex.android.boxit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoxItTest extends GameDriver {

    @Test
    public void startsWithTheSoundQuestionAndReachesTheMainMenu() throws Exception {
        TextPager menu = part("scrollMenu");
        waitAt(4, 6, 10000);
        assertEquals("Enable sound?", menu.cells[0].lines[0].toString());
        toMainMenu();
        assertEquals(0, menu.pageIndex);
        for (int item = 1; item <= 7; item++) {
            // Menu cell k shows label 27 + k, so cells 1 to 7 match labels 28 to 34; cell 0 is not
            // checked here.
            assertEquals(game.loadLabel(27 + item), menu.cells[item].lines[0].toString());
        }
        save("main-menu");
        assertTrue(game.sound.sfxEnabled && game.sound.musicEnabled);
    }
}
