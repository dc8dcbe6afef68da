/*
 * Logs each enable and disable callback of the device-admin component at debug level and does
 * nothing else, so granting or revoking admin rights has no other effect in this class.
 */
package com.meldevex.carautobt.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminReceiver extends DeviceAdminReceiver {

    private static final Logger log = LoggerFactory.getLogger(AdminReceiver.class);

    @Override
    public void onDisabled(Context context, Intent intent) {
        log.debug("Device Admin: disabled");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        log.debug("Device Admin: enabled");
    }
}
