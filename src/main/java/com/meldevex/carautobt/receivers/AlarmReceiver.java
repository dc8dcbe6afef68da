package com.meldevex.carautobt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.a.l;

public class AlarmReceiver extends BroadcastReceiver {
    private static final l log = l.a(AlarmReceiver.class);

    /**
     * Only logs the received action; no other work is done here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        log.a("OnReceive: " + intent.getAction());
    }
}
