/*
 * Drives the Action plugin through Page.call, the way the web page calls it, and checks each
 * answer against what the test planted first. The planted state is packages and intent filters in
 * the shadow package manager, rows written through NotificationUtil, and stored settings. Each
 * test gets a fresh Page from setUp, so every test starts with the database helper reset and a
 * newly launched MainActivity. Activities started and toasts shown by a call are read back from
 * Robolectric's shadows once Page.call has run the plugin's work.
 */
package com.ixtevan.clearnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    private static final String CHAT = "com.example.chat";
    /**
     * Never installed, so the plugin has no label, icon or launcher activity for this package.
     */
    private static final String GONE = "com.example.removed";
    /**
     * One day in milliseconds, 86,400,000, computed as a long because the last factor is long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Page page;
    private ShadowPackageManager packages;
    /**
     * Records activities started through the application; each getNextStartedActivity call removes
     * the oldest one, so reads happen in start order.
     */
    private ShadowApplication started;

    @Before
    public void setUp() {
        // Launches a new MainActivity with the database helper reset, so rows from earlier tests
        // do not leak in.
        page = new Page();
        packages = shadowOf(page.app.getPackageManager());
        started = shadowOf(page.app);
        // Installs an app whose label is "Chat", the name that the app list, the open dialog and
        // the overview read back.
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new android.content.pm.ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        packages.installPackage(chat);
        // A MAIN/LAUNCHER activity puts Chat into getAppList and gives openApp an activity to
        // start.
        handles(CHAT, new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
    }

    private void handles(String pkg, IntentFilter filter, String category) {
        // The component name ends in the category's hash, so a package gets one activity per
        // category. Two calls with the same category, as for the browser's http and https filters,
        // add both filters to one activity because addActivityIfNotPresent skips the repeat.
        ComponentName activity = new ComponentName(pkg, pkg + ".Handler" + category.hashCode());
        packages.addActivityIfNotPresent(activity);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(activity, filter);
    }

    private IntentFilter viewing(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        return filter;
    }

    /** Stores an archive row the way the service stores it. */
    private void archived(String pkg, String mainText, long time) {
        // Builds the row as the service would; subText is derived from the package so the details
        // test can check it comes back unchanged.
        NotificationBean bean = new NotificationBean();
        bean.setnPkg(pkg);
        bean.setMainText(mainText);
        bean.setSubText("text of " + pkg);
        bean.setTime(time);
        new NotificationUtil(page.app).saveNotification(bean);
    }

    private String nextStarted() {
        // Null when nothing was started, so a caller can assert that an action started nothing.
        Intent intent = started.getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void appListShowsLauncherAppsAndTheSelection() throws Exception {
        // Several selection objects go in one call; the mail package is marked unselected and is
        // not even installed.
        page.call("setSelectedPkg", new JSONObject().put("pkg", CHAT).put("selected", true),
                new JSONObject().put("pkg", "com.example.mail").put("selected", false));

        // Scans the whole list for Chat, because the order of the list is not asserted.
        JSONArray apps = (JSONArray) page.call("getAppList");
        JSONObject chat = null;
        for (int i = 0; i < apps.length(); i++) {
            if (CHAT.equals(apps.getJSONObject(i).getString("pkg"))) chat = apps.getJSONObject(i);
        }
        assertEquals("Chat", chat.getString("name"));
        // The icon is handed to the page as a file URL, not as inline data.
        assertTrue(chat.getString("imgData").startsWith("file:///"));
        assertTrue(chat.getBoolean("selected"));
        // Only Chat counts: the mail entry was sent with selected false.
        assertEquals(1, ((JSONObject) page.call("getMasterSettings")).getInt("selectedCount"));
    }

    @Test
    public void masterSettingsCountTheArchivePeriod() throws Exception {
        long now = System.currentTimeMillis();
        // Rows 0, 3, 20 and 40 days back, each one second earlier still so that none lies in the
        // future.
        for (long daysAgo : new long[]{0, 3, 20, 40}) archived(CHAT, "Alice", now - daysAgo * DAY - 1000);
        page.call("setMToggle", false);
        page.call("setSystemSettings", new JSONObject().put("historyFlag", true).put("archivePeriod", "Every Month"));

        JSONObject system = (JSONObject) page.call("getSystemSettings");
        assertTrue(system.getBoolean("historyFlag"));
        assertEquals("Every Month", system.getString("archivePeriod"));
        JSONObject master = (JSONObject) page.call("getMasterSettings");
        assertFalse(master.getBoolean("mToggle"));
        assertFalse(master.getBoolean("isPurchased"));
        assertEquals(4, master.getJSONArray("notifications").length());
        // The windows nest and their counts are cumulative: today holds the 0-day row (1), seven
        // days adds the 3-day row (2), thirty days adds the 20-day row (3). The 40-day row falls
        // in no window, although notifications above lists all four rows.
        assertEquals("[{\"time\":\"TODAY\",\"count\":1},{\"time\":\"LAST 7 DAYS\",\"count\":2},"
                + "{\"time\":\"LAST 30 DAYS\",\"count\":3}]", master.getJSONArray("summary").toString());
    }

    @Test
    public void recentAreTheTenNewest() throws Exception {
        long now = System.currentTimeMillis();
        // Eleven rows one second apart, written oldest first: n11 at now minus 11 s down to n1 at
        // now minus 1 s.
        for (int i = 11; i >= 1; i--) archived(CHAT, "n" + i, now - i * 1000);

        JSONArray recent = (JSONArray) page.call("getRecentNotifications");
        assertEquals(10, recent.length());
        // Newest first: n1 leads, n10 closes the ten, and n11, the oldest, is dropped.
        assertEquals("n1", recent.getJSONObject(0).getString("mainText"));
        assertEquals("n10", recent.getJSONObject(9).getString("mainText"));
    }

    @Test
    public void advancedSettingsRoundTripAndStopAtAMissingKey() throws Exception {
        // org.json's parser accepts unquoted keys and single quotes; "promo" appears twice in
        // filterTexts.
        JSONObject settings = new JSONObject("{timeflag:true, textflag:true, actionValue:'Clear Notifications',"
                + " fromHrs:22, toHrs:6, fromMin:15, toMin:45, interval:'2 Minutes', filterTexts:['promo','promo','sale']}");
        page.call("setAdvancedSettings", settings);
        JSONObject stored = (JSONObject) page.call("getAdvancedSettings");
        // The text "2 Minutes" is stored and read back as the number 120.
        assertEquals(120, stored.getInt("interval"));
        // The duplicate collapses, leaving promo and sale.
        assertEquals(2, stored.getJSONArray("filterTexts").length());
        // The two converted keys are removed, so every remaining key must read back exactly as it
        // was sent.
        settings.remove("interval");
        settings.remove("filterTexts");
        for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, settings.get(key), stored.get(key));
        }

        // fromHrs is the first key this object lacks; the call answers with org.json's exception
        // message instead of a result.
        assertEquals("No value for fromHrs",
                page.call("setAdvancedSettings", new JSONObject("{timeflag:false, textflag:false, actionValue:'x'}")));
        stored = (JSONObject) page.call("getAdvancedSettings");
        // Keys before the missing one were still written, while fromHrs keeps 22 from the first
        // call: settings are stored one at a time and storing stops at the failure.
        assertFalse(stored.getBoolean("timeflag"));
        assertEquals("x", stored.getString("actionValue"));
        assertEquals(22, stored.getInt("fromHrs"));
    }

    @Test
    public void overviewGroupsByDayOrByApp() throws Exception {
        long now = System.currentTimeMillis();
        // Chat two days back with an empty mainText, and the removed package now.
        archived(CHAT, "", now - 2 * DAY);
        archived(GONE, "", now);

        JSONArray days = (JSONArray) page.call("getOverviewDetails", "time");
        // Three day groups though only two days hold rows: Today, Yesterday, then the day of the
        // Chat row.
        assertEquals(3, days.length());
        assertEquals("Today", days.getJSONObject(0).getString("overview"));
        assertEquals("Yesterday", days.getJSONObject(1).getString("overview"));
        Calendar start = Calendar.getInstance();
        // A day group's fromDate is that day's midnight, hour 0.
        start.setTimeInMillis(days.getJSONObject(2).getJSONObject("data").getLong("fromDate"));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        // The label is the weekday, day and month in upper case.
        assertEquals(new java.text.SimpleDateFormat("EEE, dd MMM").format(now - 2 * DAY).toUpperCase(),
                days.getJSONObject(2).getString("overview"));

        // Grouping by package labels the removed package "Uninstalled"; either order of the two
        // groups is accepted.
        JSONArray apps = (JSONArray) page.call("getOverviewDetails", "pkg");
        String names = apps.getJSONObject(0).getString("overview") + apps.getJSONObject(1).getString("overview");
        assertTrue(names.equals("ChatUninstalled") || names.equals("UninstalledChat"));
    }

    @Test
    public void detailsByAppOrByDateWithIconsAndNames() throws Exception {
        long now = System.currentTimeMillis();
        archived(CHAT, "Alice", now - 2 * DAY);
        archived(GONE, "", now);

        // Filters by package alone; the stored empty mainText comes back as "Uninstalled" because
        // the package is not installed.
        JSONObject gone = ((JSONArray) page.call("getNotificationDetails", new JSONObject().put("pkg", GONE))).getJSONObject(0);
        assertEquals("Uninstalled", gone.getString("mainText"));
        assertEquals("text of " + GONE, gone.getString("subText"));
        assertTrue(new java.io.File(gone.getString("imgUrl").substring("file://".length())).isFile());
        // The range from three days to one day back holds only the two-day-old Chat row; the
        // removed package's row at now lies outside it.
        JSONArray byDate = (JSONArray) page.call("getNotificationDetails",
                new JSONObject().put("fromDate", now - 3 * DAY).put("toDate", now - DAY));
        assertEquals(1, byDate.length());
        assertEquals("Alice", byDate.getJSONObject(0).getString("mainText"));
    }

    @Test
    public void listenerAccessIsReadAndItsScreenOpened() throws Exception {
        // The answer is a one-element array holding the flag.
        assertFalse(((JSONArray) page.call("isNotificationListenerOn")).getBoolean(0));
        // Access is granted through the same secure setting Android keeps, listing the service's
        // flattened component name.
        Settings.Secure.putString(page.app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(page.app, AppNotificationService.class).flattenToString());
        assertTrue(((JSONArray) page.call("isNotificationListenerOn")).getBoolean(0));

        page.call("openNotificationListenerSettings");
        // This screen is started from the activity, so it is read from the activity's shadow
        // rather than the application's.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openAppAsksThenStartsTheLauncherActivity() throws Exception {
        // openApp only asks; nothing starts until a button is pressed.
        page.call("openApp", CHAT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to open Chat?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper so the click's work and the dismissal finish before the asserts.
        Page.idle();
        assertFalse(dialog.isShowing());
        assertNull(started.getNextStartedActivity());

        page.call("openApp", CHAT);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertEquals(CHAT, started.getNextStartedActivity().getComponent().getPackageName());

        // The removed package has no launcher activity, so even a yes starts nothing.
        page.call("openApp", GONE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void storeProfileAndMailFallBackWhenNoAppTakesThem() throws Exception {
        // Makes startActivity fail for any intent that no registered activity resolves, so each
        // action's fallback path runs.
        started.checkActivities(true);
        // At first only a browser exists, taking http and https views.
        handles("com.example.browser", viewing("http"), Intent.CATEGORY_DEFAULT);
        handles("com.example.browser", viewing("https"), Intent.CATEGORY_DEFAULT);
        page.call("rateApp");
        // With no market: handler, rating falls back to the store's http page.
        assertEquals("http://play.google.com/store/apps/details?id=com.ixtevan.clearnotification", nextStarted());
        page.call("connectWithUs");
        // With no fb: handler, the profile opens as an https web page.
        assertTrue(nextStarted().startsWith("https://www.facebook.com/"));
        page.call("sendFeedback");
        // No app takes mail, so a toast is the only outcome.
        assertEquals("No Application found to handle mails", ShadowToast.getTextOfLatestToast());

        // Handlers for market: and fb: views and for message/rfc822 sends let the preferred
        // intents through.
        handles("com.example.store", viewing("market"), Intent.CATEGORY_DEFAULT);
        handles("com.facebook.katana", viewing("fb"), Intent.CATEGORY_DEFAULT);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addDataType("message/rfc822");
        handles("com.example.mail", mail, Intent.CATEGORY_DEFAULT);
        page.call("moreApps");
        assertTrue(nextStarted().startsWith("market://search?q=pub:"));
        page.call("connectWithUs");
        assertTrue(nextStarted().startsWith("fb://profile/"));
        // A stored purchase switches the feedback subject to the Pro one.
        new SettingsManager(page.app).setPurchased(true);
        page.call("sendFeedback");
        assertEquals("Clear+ Pro - Feedback", started.getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void toastSplashAndBilling() throws Exception {
        page.call("showToast", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        page.call("hideSplashScreen");
        // The splash view belongs to R.layout.main, which MainActivity adds over the web view.
        assertEquals(View.GONE, page.activity.findViewById(R.id.splashScreen).getVisibility());
        page.call("openBilling");
        // BillingActivityTest builds BillingActivity from this same started intent.
        assertEquals(BillingActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());
    }
}
