/*
 * Gathers static helpers for an Android notification app: package queries that list launcher or
 * media-player apps with one entry per package, battery, dock and network checks, copying of
 * images and database files between app storage and an external ".sysdb" folder, a banner-ad
 * loader, checks of the secure settings that enable the app's services, and extraction of a
 * notification's visible text. getContent passes each content view to getNotificationTexts, which
 * uses getRemoteViewsClass to reach the private action list. backImagetoSD and encodeTobase64 both
 * convert through drawableToBitmap. No state is kept between calls.
 */
package com.ixtevan.clearnotification;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CommonUtil {

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() <= 0;
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        // Null and size 0 short-circuit to true; only a collection with a non-zero size falls
        // through to isEmpty().
        return collection == null || collection.size() == 0 ? true : collection.isEmpty();
    }

    public static int getDateDifference(long fromDate, long toDate) {
        // Divides the millisecond gap by 86,400,000 ms per day and truncates, so only whole days
        // count: a gap of 129,600,000 ms (1.5 days) gives 1, and a toDate before fromDate gives 0.
        int diff = (int) ((toDate - fromDate) / (1000 * 60 * 60 * 24));
        return diff < 0 ? 0 : diff;
    }


    /**
     * Get the name of application from package
     */
    public static String getAppName(PackageManager pm, String pkg) {
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Returns the label of an installed package, or the literal "Uninstalled" when the package
        // manager cannot find it.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "Uninstalled");
    }


    /**
     * Get all media supported apps - Audio/Video Players
     */
    public static List<ResolveInfo> getMediaAppList(PackageManager packageManager) {

        List<String> pkgList = new ArrayList<>();
        Intent intent_audio = new Intent();

        File dummyFile = new File("");


        intent_audio.setAction(Intent.ACTION_VIEW);
        intent_audio.setDataAndType(Uri.fromFile(dummyFile), "audio/*");
        List<ResolveInfo> appList = packageManager.queryIntentActivities(intent_audio, 0);


        Intent intent_video = new Intent();
        intent_video.setAction(Intent.ACTION_VIEW);
        intent_video.setDataAndType(Uri.fromFile(dummyFile), "video/*");
        // Audio matches come first, so a player that handles both types keeps its audio entry
        // after the de-duplication below.
        appList.addAll(packageManager.queryIntentActivities(intent_video, 0));


        // Iterates a copy so that removing from appList does not disturb the loop. The first
        // ResolveInfo for each package name is kept and later ones are dropped, e.g. [A-audio,
        // B-audio, A-video] becomes [A-audio, B-audio].
        for (ResolveInfo ri : new ArrayList<>(appList)) {
            if (pkgList.contains(ri.activityInfo.packageName)) {
                appList.remove(ri);
            } else {
                pkgList.add(ri.activityInfo.packageName);
            }
        }
        return appList;
    }

    public static List<ResolveInfo> getAllApps(PackageManager pm) {
        List<String> pkgList = new ArrayList<>();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appList = pm.queryIntentActivities(i, 0);
        // Applies the same first-per-package filtering as getMediaAppList, so an app with several
        // launcher activities appears once; an entry that throws while being checked is left in
        // the list.
        for (ResolveInfo ri : new ArrayList<>(appList)) {
            try {
                if (pkgList.contains(ri.activityInfo.packageName)) {
                    appList.remove(ri);
                } else {
                    pkgList.add(ri.activityInfo.packageName);
                }
            } catch (Exception ignored) {
            }
        }
        return appList;
    }


    /* Get your current battery percentage*/
    public static int getBatteryPercentage(Context context) {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and only returns the last sticky battery broadcast.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        // EXTRA_LEVEL is returned raw, not divided by EXTRA_SCALE, and is -1 when the extra is
        // absent.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        return level;
    }

    /* Find if charger is plugged to your phone*/
    public static boolean isChargerConnected(Context context){

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // EXTRA_PLUGGED is 0 on battery and a plug-type value otherwise; a missing extra gives -1,
        // which counts as connected here.
        boolean chargePlug = plugged != 0;
        return chargePlug;
    }


    /* Find if dock is connected to your phone*/
    public static boolean isDockConnected(Context context){
        boolean isDocked=false;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        // Returns the sticky dock broadcast, or null if none has been sent, in which case the
        // device is reported undocked.
        Intent dockStatus = context.registerReceiver(null, ifilter);
        if(dockStatus!=null) {
            int dockState = dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            // Any state other than UNDOCKED, including -1 for a missing extra, counts as docked.
            isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
        }
        return isDocked;
    }



    /* save your bitmap to SD on a hidden folder: /sdcard/.sysdb/.cache/ : it will return the file url of your image, or a base64 data url if SD is not writable */
    public static String backImagetoSD(Context ctx, String pkg, Drawable drw) {
        String imgUrl = null;
        FileOutputStream dst;
        try {
            File sd = Environment.getExternalStorageDirectory();
            String folderName = ".cache";
            String fileName = pkg.concat(".png");
            // When external storage is writable, the PNG is cached under .sysdb/.cache and named
            // after the package; otherwise the image is returned inline as a data URL.
            if (sd.canWrite()) {
                String path = sd + "//.sysdb//" + folderName + "//";
                File backupImg = new File(path, fileName);
                // An existing file is reused as is, so a changed image for the same package is not
                // rewritten.
                if (!backupImg.exists()) {
                    Log.d("Backup", "Backing up");
                    File folderCheck = new File(path);
                    if (!folderCheck.exists()) {
                        folderCheck.mkdirs();
                    }
                    Bitmap bitmap = drawableToBitmap(drw);
                    dst = new FileOutputStream(backupImg);
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, dst);
                    dst.flush();
                    dst.close();
                }
                // The file URL is returned whether the file was just written or was already there.
                imgUrl = "file:///" + path + "//" + fileName;
                return imgUrl;
            } else {
                imgUrl = CommonUtil.encodeTobase64(drw);
                return imgUrl;
            }
        } catch (Exception e) {
            Log.e("Backup Error", e.toString());
            // Every assignment to imgUrl directly precedes a return, so it is still null here and
            // callers get null on any error.
            return imgUrl;
        }

    }

    /* Import Database from your hidden folder: /sdcard/.sysdb/ : return false if there is no backup*/
    public static boolean importDatabase(Context ctx, String fileName, boolean xml) {
        boolean status = false;
        try {
            String folderName = "databases";
            // Preference files are named without an extension, so ".xml" is appended and the
            // folder switches from databases to shared_prefs.
            if(xml) {
                folderName = "shared_prefs";
                fileName = fileName.concat(".xml");
            }
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            // The target sits in the app's private data directory, e.g.
            // /data/data/<package>/databases/<name>; the source is the same folder name under
            // .sysdb on external storage.
            String currentDBPath = "//data//" + ctx.getPackageName() + "//"+folderName+"//" + fileName;
            String backupDBPath = "//.sysdb////"+folderName+"//" + fileName;
            File check = new File((Environment.getExternalStorageDirectory()) + "//.sysdb////"+folderName+"//");
            // Only the folder's existence is checked; a missing backup file makes FileInputStream
            // throw, and the catch turns that into false.
            if (check.exists()) {
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                // The backup overwrites the current file, and try-with-resources closes both
                // streams even if copying fails.
                try (InputStream mInput = new FileInputStream(backupDB);
                     OutputStream mOutput = new FileOutputStream(currentDB)) {
                    byte[] mBuffer = new byte[1024];
                    int mLength;
                    // read returns -1 at end of stream, so copying proceeds in chunks of up to
                    // 1024 bytes until then.
                    while ((mLength = mInput.read(mBuffer)) > 0) {
                        mOutput.write(mBuffer, 0, mLength);
                    }
                    mOutput.flush();
                }
                // Returns true only after the whole copy succeeds; every other path returns
                // status, which stays false.
                return true;
            }
        } catch (Exception e) {
            Log.e("Backup Error", e.toString());
        }
        return status;
    }

    public static boolean isDataAvailable(Context ctx){
        ConnectivityManager conxMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only mobile and Wi-Fi are checked; a network type the device lacks yields null info and
        // counts as not connected.
        return (mobileNwInfo != null && mobileNwInfo.isConnected()) ||( wifiNwInfo != null && wifiNwInfo.isConnected());
    }
    public static String encodeTobase64(Drawable drw) {
        Bitmap bitmap = drawableToBitmap(drw);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // The prefix ends with a space before the payload, and Base64.DEFAULT inserts line breaks,
        // so the result is a data URL spread over several lines.
        String imageEncoded = "data:image/png;base64, ";
        imageEncoded = imageEncoded.concat(Base64.encodeToString(b, Base64.DEFAULT));
        return imageEncoded;
    }


    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // A BitmapDrawable returns its own backing bitmap directly.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Other drawables are drawn at their intrinsic size onto a new ARGB_8888 bitmap, so
            // they need a positive intrinsic width and height for createBitmap to succeed.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }


    public static int getCurrentAppVersion(Context ctx){
        int version=0;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Reads versionCode from the app's own package; 0 is returned if that lookup fails.
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void loadAds(Activity activity,boolean isAdPaused,boolean isPurchased){
        final RelativeLayout adlayout = activity.findViewById(R.id.adLayout);
        // The ad area stays hidden until a banner actually loads, and stays hidden when the user
        // has purchased, ads are paused or there is no connection.
        adlayout.setVisibility(View.GONE);

        if(!isPurchased && !isAdPaused && isDataAvailable(activity)) {
            LinearLayout adContainer = activity.findViewById(R.id.adView);
            final AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(activity.getResources().getString(R.string.admobId));
            adView.setFocusable(true);
            adView.setClickable(true);
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            Bundle adColors = new Bundle();
            // Colours are hex RGB strings without a leading '#', passed to the ad network as
            // extras.
            adColors.putString("color_bg", "4A87EE");
            adColors.putString("color_bg_top", "4A87EE");
            adColors.putString("color_border", "4A87EE");
            adColors.putString("color_link", "FFFFFF");
            adColors.putString("color_text", "444444");
            adColors.putString("color_url", "FFFFFF");
            requestBuilder.addNetworkExtras(new AdMobExtras(adColors));
            adView.loadAd(requestBuilder.build());

            // The hidden layout is shown only from the onAdLoaded callback, so a failed load
            // leaves no empty space.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adlayout.setVisibility(View.VISIBLE);
                }
            });
            // Clearing the container first stops repeated calls from stacking several banners.
            adContainer.removeAllViewsInLayout();
            adContainer.addView(adView);
        }
    }


    public static boolean isAccessibilitySettingsOn(Context mContext) {
        // The setting holds colon-separated "package/class" entries, so a plain substring test on
        // this component name decides the result; a null setting means no service is enabled.
        final String service = mContext.getPackageName()
                .concat("/com.ixtevan.service.AccessibilityListenerService");
        String settingValue = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (settingValue != null) {
            return settingValue.contains(service);
        } else {
            return false;
        }
    }


    public static boolean isNotificationListenerOn(Context mContext) {
        // Applies the same substring test to the notification-listener setting, read by its raw
        // key "enabled_notification_listeners".
        final String service = mContext.getPackageName()
                .concat("/com.ixtevan.clearnotification.AppNotificationService");
        String settingValue = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                "enabled_notification_listeners");
        if (settingValue != null) {
            return settingValue.contains(service);
        } else {
            return false;
        }
    }

    /**
     * Collects, in this order, the ticker text, the extras title and text when there is no content
     * view, and the setText strings from the normal, expanded and (from Lollipop) heads-up views.
     * Nothing is de-duplicated, so the same string may appear twice. A null view contributes
     * nothing, because getNotificationTexts catches the failure and returns an empty list.
     */
    public static ArrayList<String> getContent(Notification notification) {
        ArrayList<String> texts = new ArrayList<>();

        if (notification.tickerText != null)
            texts.add(notification.tickerText.toString());

        // A notification made by Notification.Builder has no content view: its title and text are in its extras
        if (notification.contentView == null) {
            for (String key : new String[]{Notification.EXTRA_TITLE, Notification.EXTRA_TEXT}) {
                CharSequence text = notification.extras.getCharSequence(key);
                if (text != null)
                    texts.add(text.toString());
            }
        }

        texts.addAll(getNotificationTexts(notification.contentView));

        texts.addAll(getNotificationTexts(notification.bigContentView));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            texts.addAll(getNotificationTexts(notification.headsUpContentView));

        return texts;
    }

    /**
     * mActions is declared on RemoteViews itself, and getDeclaredField does not search
     * superclasses, so subclasses are walked up to that class; the type bound ensures the loop
     * reaches it.
     */
    public static Class getRemoteViewsClass(Class<? extends RemoteViews> actualClass) {
        if (actualClass.equals(RemoteViews.class)) return actualClass;

        Class superClass = actualClass.getSuperclass();

        while(!superClass.equals(RemoteViews.class)) {
            superClass = superClass.getSuperclass();
        }

        return superClass;
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "ConstantConditions"})
    @NonNull
    private static ArrayList<String> getNotificationTexts(RemoteViews views) {
        ArrayList<String> text = new ArrayList<>();

        try {
            // Use reflection to read the texts set through the RemoteViews actions.
            Class<? extends RemoteViews> remoteViewsClass = getRemoteViewsClass(views.getClass());
            // Reading the private field needs setAccessible; if the field is absent or access is
            // refused, the catch below returns whatever has been gathered so far.
            Field mActionsField = remoteViewsClass.getDeclaredField("mActions");
            mActionsField.setAccessible(true);

            List<Parcelable> mActions = (List<Parcelable>)mActionsField.get(views);
            // Each action is written to a pooled Parcel and read back from the start to get its
            // leading type tag; every action whose tag is not 2 is ignored.
            for (Parcelable p : mActions) {
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);

                parcel.setDataPosition(0);
                if (parcel.readInt() == 2) {
                    // Method-call action: view id, then method name
                    parcel.readInt();

                    String methodName = parcel.readString();

                    if (methodName != null) {
                        if (methodName.equals("setText")) {
                            // Strings are passed as CharSequence in Parcelable form
                            parcel.readInt();

                            CharSequence charSeq = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
                            String t = "";
                            if (charSeq != null)
                                t = charSeq.toString().trim();
                            // A null text is added as an empty string, so each setText call yields
                            // exactly one entry; other texts are trimmed.
                            text.add(t);
                        }
                    }
                }
                // Parcel.obtain is paired with recycle, which returns the parcel to the pool after
                // each action.
                parcel.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NotificationClassifier", e.toString());
        }

        // Entries added before an exception stay in the list, so a failure still returns partial
        // results.
        return text;
    }

}
