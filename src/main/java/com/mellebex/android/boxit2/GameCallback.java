package com.mellebex.android.boxit2;

/**
 * Hooks for drawing, sound, dictionary lookup and input.
 */
interface GameCallback {

    void onDraw(Painter painter);

    void playSound(byte index);

    long lookupKey(StringBuffer[] dict, String src, int size);

    void onKey(int keyCode);

    void onPointer(int action, int x, int y);
}
