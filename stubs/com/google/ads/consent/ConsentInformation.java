// Stand-in for the ads consent SDK (an ad service, not rebuilt here). It keeps the user's choice on
// this device and answers an update with it, on the main thread as the SDK does; no server is asked,
// and without a network connection the update fails as the SDK's does.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final SharedPreferences store;
    private final ConnectivityManager connectivity;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("consent_standin", Context.MODE_PRIVATE);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object on every call, unlike the SDK's single shared instance; the status still
        // carries over through shared preferences.
        return new ConsentInformation(context);
    }

    public void addTestDevice(String deviceId) {
        store.edit().putBoolean("test_device_" + deviceId, true).apply();
    }

    public void setConsentStatus(ConsentStatus status) {
        store.edit().putString("status", status.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        final boolean valid = publisherIds != null && publisherIds.length > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!online) {
                    listener.onFailedToUpdateConsentInfo("No network connection");
                } else if (valid) {
                    listener.onConsentInfoUpdated(getConsentStatus());
                } else {
                    listener.onFailedToUpdateConsentInfo("No publisher id");
                }
            }
        });
    }
}
