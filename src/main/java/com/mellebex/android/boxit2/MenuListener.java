package com.mellebex.android.boxit2;

/**
 * Callbacks of the scrolling menu: its overlay, a page shown, text wrapping, back and a chosen item.
 */
interface MenuListener {

    void onDraw(Painter painter);

    void onPageShown(byte page);

    long wrapText(StringBuffer[] lines, String text, int width);

    void onBack(int page);

    void onItemSelected(int page, int item, int row);
}
