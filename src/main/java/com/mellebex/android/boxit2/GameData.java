package com.mellebex.android.boxit2;

/**
 * keyboardChars and keyboardKeyCodes are parallel, 29 entries each. The two 0 characters pair with
 * 67 (DEL) and 66 (ENTER).
 */
interface GameData {

    // string indices per menu, each list ends with -1, -1
    static final byte menus[][] = {
            { -1, 28, 29, 30, 31, 32, 33, 34, -1, -1 },
            { 35, 36, 37, -1, -1 },
            { 39, 40, 76, 47, 48, 41, -1, -1 },
            { 45, 46, 76, 47, 48, 44, -1, -1 },
            { 51, 36, 37, -1, -1 },
            { 53, 36, 37, -1, -1 },
            { 54, 36, 37, -1, -1 },
            { 79, 36, 37, -1, -1 }
    };

    /**
     * menuSubset and menuComplement together list each menu index 0..7 exactly once. A new menu
     * must join one of them.
     */
    static final byte menuSubset[] = { 6 };

    static final byte menuComplement[] = { 0, 1, 2, 3, 4, 5, 7 };

    // string indices per dialog
    static final byte dialogs[][] = {
            { -1, 55, -1, -1 },
            { 60, 61, -1, 44 },
            { 64, 65, -1, 44 },
            { -1, 66, 13, -1 },
            { 69, 70, -1, 44 },
            { 56, 57, -1, -1 },
            { 58, 59, -1, -1 },
            { -1, 72, 38, -1 },
            { 30, 75, 38, -1 },
            { -1, 73, 38, -1 }
    };

    /**
     * Picks dialogs 0 and 4. dialogOrder lists eight of the ten dialogs, leaving out 0 and 8.
     */
    static final byte dialogSubset[] = { 0, 4 };

    static final byte dialogOrder[] = { 1, 2, 4, 5, 6, 3, 7, 9 };

    // keyboard layout characters
    static final byte keyboardChars[] = {
            113, 119, 101,  114, 116, 121, 117, 105, 111, 112, // Q W E R T Y U I O P
             97, 115, 100,  102, 103, 104, 106, 107, 108,   0, // A S D F G H J K L
            122, 120, 99,   118, 98,  110, 109,   0,  32,       // Z X C V B N M SPACE
    };

    // Android key codes matching the keyboard characters
    static final int keyboardKeyCodes[] = {
            45, 51, 33, 46, 48, 53, 49, 37, 43, 44,
            29, 47, 32, 34, 35, 36, 38, 39, 40, 67,
            54, 52, 31, 50, 30, 42, 41, 66, 62,
    };

    // audio file names
    static final String[] audioFiles = {
            "music_main_theme.mp3",
            "music_ingame_theme.mp3",
            "music_game_over.mp3",
            "music_game_completed.mp3",
            "sfx_level_cleared.mp3",
            "sfx_level_failed.mp3",
            "sfx_box_blocked.mp3",
            "sfx_box_in_place.mp3",
            "sfx_click.mp3"
    };

    /**
     * The audio arrays are parallel to audioFiles and must keep 9 entries. Type 0 marks the four
     * music files, which alone have volume 100. Only the first two files loop.
     */
    static final byte[] audioTypes = new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 1 };

    static final boolean[] audioLoop = new boolean[] { true, true, false, false, false, false, false, false, false };

    static final byte[] audioVolume = new byte[] { 100, 100, 100, 100, 80, 80, 80, 80, 80 };
}
