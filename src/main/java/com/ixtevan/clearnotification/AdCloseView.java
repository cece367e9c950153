/*
 * A custom view that records any touch as an ad pause through SettingsManager, then returns false
 * so the touch is not consumed.
 */
package com.ixtevan.clearnotification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AdCloseView extends View {

    private SettingsManager settings;

    public AdCloseView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        settings = new SettingsManager(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        settings.setAdPaused(true);
        return false;
    }
}
