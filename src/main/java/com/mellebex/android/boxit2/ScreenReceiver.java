/*
 * Forwards screen broadcasts to BoxIt.handleScreenEvent by casting the context it receives to
 * BoxIt.
 */
package com.mellebex.android.boxit2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ((BoxIt)context).handleScreenEvent(intent);
    }
}
