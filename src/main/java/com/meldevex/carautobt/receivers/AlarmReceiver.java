/*
 * Receives alarm broadcasts and only logs each intent's action at debug level, starting no work
 * and changing no state.
 */
package com.meldevex.carautobt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.log4j.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    private static final Logger log = Logger.getLogger(AlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("OnReceive: " + intent.getAction());
    }
}
