package com.ixtevan.clearnotification;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher: Cordova's web view with the Action plugin, under the splash screen and the ad layout.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        addContentView(getLayoutInflater().inflate(R.layout.main, null), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        SettingsManager settings = new SettingsManager(this);
        CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
    }
}
