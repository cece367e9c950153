/* Stand-in for the Google Mobile Ads SDK, an ad service that no registry here serves: a request with its network extras. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    final List<AdMobExtras> networkExtras;

    private AdRequest(List<AdMobExtras> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static final class Builder {
        private final List<AdMobExtras> networkExtras = new ArrayList<>();

        public Builder addNetworkExtras(AdMobExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(networkExtras));
        }
    }
}
