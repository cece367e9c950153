/* Stand-in for the Google Mobile Ads SDK, an ad service that no registry here serves: extras for AdMob's ads. */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }
}
