/*
 * Routes broadcasts to services. Charger connect and disconnect events become POWER_CONNECTED or
 * POWER_DISCONNECTED commands for BluetoothService. The INTENT_RESTART broadcast becomes a
 * START_SERVICE command for RegisterService, and any other action is ignored.
 */
package com.meldevex.carautobt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.services.BluetoothService;
import com.meldevex.carautobt.services.RegisterService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(RegisterReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceive: " + intent.getAction());

        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            CarAutoUtils.startServiceWithAction(BluetoothService.class, "POWER_CONNECTED", context);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            CarAutoUtils.startServiceWithAction(BluetoothService.class, "POWER_DISCONNECTED", context);
        } else if ("INTENT_RESTART".equals(intent.getAction())) {
            CarAutoUtils.startServiceWithAction(RegisterService.class, "START_SERVICE", context);
        }
    }
}
