/* Stand-in for the Google Mobile Ads SDK, an ad service that no registry here serves: told when an ad has loaded. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
