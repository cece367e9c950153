/*
 * Wraps the private clearPlus SharedPreferences file with a typed getter and setter for each
 * setting. Getters read straight from the preferences and fall back to a fixed default when a key
 * is absent. Setters write through one editor created in the constructor and call commit at once,
 * so each change is on disk before the setter returns. A few methods derive values from stored
 * ones, such as the numeric interval and the isNotClear check on the action text.
 */
package com.ixtevan.clearnotification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SettingsManager {
    private SharedPreferences settings;
    /**
     * Created once and shared by every setter; each commit writes only the keys put since the
     * previous commit.
     */
    private SharedPreferences.Editor editor;

    /**
     * The lint warning is suppressed because the editor is committed by each setter rather than
     * here.
     */
    @SuppressLint("CommitPrefEdits")
    public SettingsManager(Context context) {
        settings = context.getSharedPreferences("clearPlus", Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    /**
     * Returns an empty set when nothing has been stored under pkgList.
     */
    public Set<String> getPkgList() {
        return settings.getStringSet("pkgList", new HashSet<String>());
    }

    public long getAppLaunchCount() {
        return settings.getLong("LAUNCH_COUNT", 0l);
    }

    public boolean isRated() {
        return settings.getBoolean("IS_RATED",false);
    }

    public void setRatedStatus(boolean status) {
        editor.putBoolean("IS_RATED",status);
        editor.commit();
    }

    /**
     * Starts from 0 when the key is missing, so the first call stores 1.
     */
    public void incrementAppLaunchCount() {
        long counter =  getAppLaunchCount() + 1;
        editor.putLong("LAUNCH_COUNT",counter);
        editor.commit();
    }

    public void setFilterTexts(Set<String> filterTexts) {
        editor.putStringSet("filterTexts", filterTexts);
        editor.commit();
    }

    public Set<String> getFilterTexts() {
        return settings.getStringSet("filterTexts", new HashSet<String>());
    }

    public void setPkgList(Set<String> pkgList) {
        editor.putStringSet("pkgList", pkgList);
        editor.commit();
    }

    public boolean getHistoryFlag() {
        return settings.getBoolean("historyFlag", false);
    }

    public void setHistoryFlag(boolean historyFlag) {
        editor.putBoolean("historyFlag", historyFlag);
        editor.commit();
    }

    /**
     * Unlike the other flags, mToggle defaults to true.
     */
    public boolean getMToggle() {
        return settings.getBoolean("mToggle", true);
    }

    public void setMToggle(boolean mToggle) {
        editor.putBoolean("mToggle", mToggle);
        editor.commit();
    }

    public boolean getTimeFlag() {
        return settings.getBoolean("timeFlag", false);
    }

    public void setTimeFlag(boolean timeFlag) {
        editor.putBoolean("timeFlag", timeFlag);
        editor.commit();
    }

    public boolean getTextFlag() {
        return settings.getBoolean("textFlag", false);
    }

    public void setTextFlag(boolean textFlag) {
        editor.putBoolean("textFlag", textFlag);
        editor.commit();
    }

    public String getInterval() {
        return settings.getString("interval", "0");
    }

    public int getIntervalInt() {
        // Only the first space-separated token is parsed, and a non-numeric first token makes
        // Integer.valueOf throw NumberFormatException.
        String[] parts = settings.getString("interval", "0").split(" ");
        // For example, 15 gives 15, 2 followed by any word gives 120, and the default 0 gives 0.
        int result = Integer.valueOf(parts[0]);
        // A value followed by a unit word is multiplied by 60
        if(parts.length > 1) {
            result = Integer.valueOf(parts[0]) * 60;
        }
        return result;
    }

    public void setInterval(String interval) {
        editor.putString("interval", interval);
        editor.commit();
    }

    public String getArchivePeriod() {
        return settings.getString("archivePeriod", "Every Week");
    }

    public void setArchivePeriod(String archivePeriod) {
        editor.putString("archivePeriod", archivePeriod);
        editor.commit();
    }

    public String getActionValue() {
        return settings.getString("action_value", "Do not clear Notifications");
    }

    public void setActionValue(String actionValue) {
        editor.putString("action_value", actionValue);
        editor.commit();
    }

    /**
     * True whenever the stored action text contains Do not, which includes the default value.
     */
    public boolean isNotClear() {
        return getActionValue().contains("Do not");
    }

    /**
     * Until changed, the four from and to hour and minute values default to 10:00 and 11:00.
     */
    public int getFromHrs() {
        return settings.getInt("fromHrs", 10);
    }

    public void setFromHrs(int fromHrs) {
        editor.putInt("fromHrs", fromHrs);
        editor.commit();
    }

    public int getToHrs() {
        return settings.getInt("toHrs", 11);
    }

    public void setToHrs(int toHrs) {
        editor.putInt("toHrs", toHrs);
        editor.commit();
    }

    public int getFromMin() {
        return settings.getInt("fromMin", 0);
    }

    public void setFromMin(int fromMin) {
        editor.putInt("fromMin", fromMin);
        editor.commit();
    }

    public int getToMin() {
        return settings.getInt("toMin", 0);
    }

    public void setToMin(int toMin) {
        editor.putInt("toMin", toMin);
        editor.commit();
    }

    public int getScheduledSize() {
        return settings.getInt("scheduledSize", 0);
    }

    public void setScheduledSize(int scheduledSize) {
        editor.putInt("scheduledSize", scheduledSize);
        editor.commit();
    }

    public boolean isAdPaused() {
        return settings.getBoolean("AD_PAUSED", false);
    }

    public void setAdPaused(boolean isPaused) {
        editor.putBoolean("AD_PAUSED", isPaused);
        editor.commit();
    }

    /**
     * Purchase status lives under the SYS_SETTINGS key, so this getter and its setter must keep
     * using that same key.
     */
    public boolean isPurchased() {
        return settings.getBoolean("SYS_SETTINGS", false);
    }

    public void setPurchased(boolean status) {
        editor.putBoolean("SYS_SETTINGS", status);
        editor.commit();
    }
}
