/*
 * Receives byte-keyed messages carrying a Vector of values, or bare commands.
 */
package com.mellebex.android.boxit2;

import java.util.Vector;

interface MessageListener {

    void onMessage(byte keyCode, Vector values);

    void onCommand(byte keyCode);
}
