// Stand-in for AdMob's ad request (an ad service, not rebuilt here): holds what the app asks for.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    /**
     * Kept but not readable back, unlike AdMob's AdRequest, which offers getNetworkExtrasBundle.
     */
    private final Map<Class<?>, Bundle> networkExtras;
    private final Location location;

    private AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
        location = builder.location;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private Location location;

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
