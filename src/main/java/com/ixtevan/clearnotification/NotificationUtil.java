/*
 * Stores captured notifications as rows in the profile_settings table and reads them back, either
 * as aggregates or as JSON arrays for display. Each public method first fetches a readable or
 * writable database from the helper into the db field, then runs one query, insert or delete. The
 * three retrieval methods differ only in filter, order and limit, and all pass their cursor to
 * getNotificationJson, which builds one JSON object per row and closes the cursor. Inserts and the
 * delete report success as a boolean instead of throwing.
 */
package com.ixtevan.clearnotification;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationUtil {
    DatabaseHelper DBHelper;
    Context context;
    /**
     * Overwritten by every public method before use, so it only ever holds the database opened by
     * the latest call.
     */
    SQLiteDatabase db;

    /**
     * The Context is kept for the database helper and later for package manager lookups, resources
     * and icon saving.
     */
    public NotificationUtil(Context context) {
        this.context = context;
        DBHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Both bounds are exclusive, so rows whose n_time equals startTime or endTime are left out;
     * results come newest first.
     */
    public JSONArray retrieveNotifications(long startTime, long endTime) {
        db = DBHelper.getReadableDatabase();
        String selStr = "n_time> ? AND n_time < ?";
        String[] selVal = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
        Cursor c = db.query("profile_settings", null, selStr, selVal, null,
                null, "n_time DESC");

        return getNotificationJson(c);
    }

    /**
     * MIN and MAX without grouping yield a single row, so the list holds the earliest then the
     * latest n_time; on an empty table that row holds NULLs.
     */
    public List<Long> getNotificationDateRange() {
        db = DBHelper.getReadableDatabase();
        Cursor c = db.query("profile_settings",
                new String[]{"MIN(n_time)", "MAX(n_time)"},
                null, null, null, null, null);
        c.moveToFirst();
        List<Long> result = new ArrayList<>(2);
        if (c.getCount() > 0) {
            result.add(c.getLong(0));
            result.add(c.getLong(1));
        }
        c.close();
        return result;
    }

    /**
     * Each package name appears once, in whatever order SQLite returns, since no ordering is
     * requested.
     */
    public List<String> getPkgList() {
        db = DBHelper.getReadableDatabase();
        Cursor c = db.query("profile_settings",
                new String[]{"DISTINCT(n_pkg)"},
                null, null, null, null, null);
        c.moveToFirst();
        List<String> pkgList = new ArrayList<>();
        if (c.getCount() > 0) {
            do {
                pkgList.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return pkgList;
    }

    /**
     * Uses the same exclusive bounds as retrieveNotifications, so it counts the rows that method
     * would read for the same arguments.
     */
    public long getNotificationCount(long startTime, long endTime) {
        long result = 0L;

        db = DBHelper.getReadableDatabase();
        String selStr = "n_time> ? AND n_time < ?";
        String[] selVal = new String[]{String.valueOf(startTime), String.valueOf(endTime)};

        Cursor c = db.query("profile_settings", new String[]{"COUNT(*)"},
                selStr, selVal, null, null, "n_time DESC");
        c.moveToFirst();

        if (c.getCount() > 0) {
            result = c.getLong(0);
        }
        c.close();
        return result;
    }

    /**
     * Takes only the ten rows with the largest n_time.
     */
    public JSONArray retrieveRecentNotifications() {
        db = DBHelper.getReadableDatabase();
        Cursor c = db.query("profile_settings", null,
                null, null, null, null, "n_time DESC", "10");

        return getNotificationJson(c);
    }

    /**
     * Matches the package name exactly; a null pkgName becomes the literal string null through
     * String.valueOf.
     */
    public JSONArray retrieveNotifications(String pkgName) {
        db = DBHelper.getReadableDatabase();
        String selStr = "n_pkg = ?";
        String[] selVal = new String[]{String.valueOf(pkgName)};
        Cursor c = db.query("profile_settings", null, selStr, selVal, null,
                null, "n_time DESC");

        return getNotificationJson(c);
    }

    /**
     * Columns are looked up by name, so any cursor containing n_pkg, n_main_text, n_sub_text and
     * n_time works. The cursor is closed here, so callers must not use it afterwards. Any
     * exception while building stops the loop, and the rows gathered so far are still returned.
     */
    private JSONArray getNotificationJson(Cursor c) {
        int ind_n_pkg = c.getColumnIndex("n_pkg");
        int ind_n_main_text = c.getColumnIndex("n_main_text");
        int ind_n_sub_text = c.getColumnIndex("n_sub_text");
        int ind_n_time = c.getColumnIndex("n_time");
        c.moveToFirst();

        JSONArray jsonArr = new JSONArray();

        try {
            if (c.getCount() > 0) {
                do {
                    JSONObject jsonObj = new JSONObject();

                    String pkgName = c.getString(ind_n_pkg);
                    String maintext = c.getString(ind_n_main_text);
                    // Fall back to the app name when the notification has no title
                    if (CommonUtil.isNullOrEmpty(maintext)) {
                        maintext = CommonUtil.getAppName(context.getPackageManager(), pkgName);
                    }

                    jsonObj.put("pkg", pkgName);
                    jsonObj.put("mainText", maintext);
                    jsonObj.put("subText", c.getString(ind_n_sub_text));
                    jsonObj.put("time", getFormattedTime(c.getLong(ind_n_time)));
                    Drawable iconDrawable;
                    try {
                        // Packages that are no longer installed throw NameNotFoundException and
                        // get the bundled uninstalled drawable instead.
                        iconDrawable = context.getPackageManager().getApplicationIcon(pkgName);
                    } catch (PackageManager.NameNotFoundException e) {
                        iconDrawable = context.getResources().getDrawable(R.drawable.uninstalled);
                    }
                    // imgUrl holds whatever CommonUtil.backImagetoSD returns for this package and
                    // icon.
                    jsonObj.put("imgUrl", CommonUtil.backImagetoSD(context, pkgName, iconDrawable));

                    jsonArr.put(jsonObj);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
        c.close();
        return jsonArr;
    }

    /**
     * Inserts each bean on its own with no transaction, so one failed row does not stop later
     * rows. Returns false if any insert failed, and true for an empty list.
     */
    public boolean saveNotifications(List<NotificationBean> beans) {
        db = DBHelper.getWritableDatabase();

        boolean isSaved = true;
        for (NotificationBean bean : beans) {
            final ContentValues values = new ContentValues();
            values.put("n_id", bean.getnId());
            values.put("n_tag", bean.getnTag());
            values.put("n_pkg", bean.getnPkg());
            values.put("n_time", bean.getTime());
            values.put("n_main_text", bean.getMainText());
            values.put("n_sub_text", bean.getSubText());

            if (db.insert("profile_settings", null, values) == -1) {
                isSaved = false;
            }
        }
        return isSaved;
    }

    /**
     * Single-row form of saveNotifications with the same column mapping; a failed insert gives
     * false rather than an exception.
     */
    public boolean saveNotification(NotificationBean bean) {
        db = DBHelper.getWritableDatabase();
        boolean isSaved = true;
        final ContentValues values = new ContentValues();
        values.put("n_id", bean.getnId());
        values.put("n_tag", bean.getnTag());
        values.put("n_pkg", bean.getnPkg());
        values.put("n_time", bean.getTime());
        values.put("n_main_text", bean.getMainText());
        values.put("n_sub_text", bean.getSubText());

        if (db.insert("profile_settings", null, values) == -1) {
            isSaved = false;
        }

        return isSaved;
    }

    public boolean deleteNotifications(long time, String pkgName) {
        db = DBHelper.getWritableDatabase();
        boolean isDeleted = false;

        // A package name, when given, replaces the time condition
        String where = "n_time< ?";
        // By default only rows strictly older than time are removed.
        String[] whereArgs = new String[]{String.valueOf(time)};
        if (!CommonUtil.isNullOrEmpty(pkgName)) {
            where = "n_pkg = ?";
            whereArgs = new String[]{String.valueOf(pkgName)};
        }
        int count = db.delete("profile_settings", where, whereArgs);

        // True when at least one row was removed, so a delete that matches nothing reports false.
        if (count != 0) {
            isDeleted = true;
        }
        return isDeleted;
    }

    /**
     * Today's timestamps show a clock time and others a day and month, both upper-cased. For
     * example, today at 21:05 gives 09:05 PM, and 3 March on any other day gives 03 MAR in an
     * English locale.
     */
    private String getFormattedTime(long time) {
        SimpleDateFormat dateFormat;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        Calendar now = Calendar.getInstance();
        int nowDay = now.get(Calendar.DAY_OF_YEAR);
        int calDay = cal.get(Calendar.DAY_OF_YEAR);

        String result;
        // Both day-of-year and year must match, so the same day-of-year in a previous year still
        // uses the date form.
        if (nowDay == calDay && now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            dateFormat = new SimpleDateFormat("hh:mm a",
                    Locale.getDefault());
            result = dateFormat.format(cal.getTime()).toUpperCase(Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("dd MMM",
                    Locale.getDefault());
            result = dateFormat.format(cal.getTime()).toUpperCase(Locale.getDefault());
        }
        return result;
    }
}
