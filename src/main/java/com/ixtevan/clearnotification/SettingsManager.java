package com.ixtevan.clearnotification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps the private preference file "clearPlus". One editor is reused, and every setter commits
 * synchronously.
 */
public class SettingsManager {
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * The editor is taken here without a commit, which lint flags. The setters do the committing.
     */
    @SuppressLint("CommitPrefEdits")
    public SettingsManager(Context context) {
        settings = context.getSharedPreferences("clearPlus", Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    /**
     * The returned set must not be modified. Copy it before editing and pass the copy to
     * setPkgList.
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

    public void incrementAppLaunchCount() {
        // The count is read and then written back, e.g. a stored 4 becomes 5.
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

    public void setHistoryFlag(boolean temp) {
        editor.putBoolean("historyFlag", temp);
        editor.commit();
    }

    /**
     * Unlike the other flags, this one defaults to true.
     */
    public boolean getMToggle() {
        return settings.getBoolean("mToggle", true);
    }

    public void setMToggle(boolean temp) {
        editor.putBoolean("mToggle", temp);
        editor.commit();
    }

    public boolean getTimeFlag() {
        return settings.getBoolean("timeFlag", false);
    }

    public void setTimeFlag(boolean temp) {
        editor.putBoolean("timeFlag", temp);
        editor.commit();
    }

    public boolean getTextFlag() {
        return settings.getBoolean("textFlag", false);
    }

    public void setTextFlag(boolean temp) {
        editor.putBoolean("textFlag", temp);
        editor.commit();
    }

    public String getInterval() {
        return settings.getString("interval", "0");
    }

    public int getIntervalInt() {
        // The first space-separated token must be an integer, or Integer.valueOf throws
        // NumberFormatException. For example, "30" gives 30 and "2 Hours" gives 120.
        String[] temp = settings.getString("interval", "0").split(" ");
        int result = Integer.valueOf(temp[0]);
        // A value followed by a unit word is multiplied by 60
        if(temp.length > 1) {
            result = Integer.valueOf(temp[0]) * 60;
        }
        return result;
    }

    public void setInterval(String temp) {
        editor.putString("interval", temp);
        editor.commit();
    }

    public String getArchivePeriod() {
        return settings.getString("archivePeriod", "Every Week");
    }

    public void setArchivePeriod(String temp) {
        editor.putString("archivePeriod", temp);
        editor.commit();
    }

    public String getActionValue() {
        return settings.getString("action_value", "Do not clear Notifications");
    }

    public void setActionValue(String temp) {
        editor.putString("action_value", temp);
        editor.commit();
    }

    /**
     * Matches a substring of the stored action text. The default value contains "Do not", so this
     * is true until another action is saved.
     */
    public boolean isNotClear() {
        return getActionValue().contains("Do not");
    }

    public int getFromHrs() {
        // The defaults give a window from 10:00 to 11:00. Hours and minutes are stored under
        // separate keys.
        return settings.getInt("fromHrs", 10);
    }

    public void setFromHrs(int temp) {
        editor.putInt("fromHrs", temp);
        editor.commit();
    }

    public int getToHrs() {
        return settings.getInt("toHrs", 11);
    }

    public void setToHrs(int temp) {
        editor.putInt("toHrs", temp);
        editor.commit();
    }

    public int getFromMin() {
        return settings.getInt("fromMin", 0);
    }

    public void setFromMin(int temp) {
        editor.putInt("fromMin", temp);
        editor.commit();
    }

    public int getToMin() {
        return settings.getInt("toMin", 0);
    }

    public void setToMin(int temp) {
        editor.putInt("toMin", temp);
        editor.commit();
    }

    public int getScheduledSize() {
        return settings.getInt("scheduledSize", 0);
    }

    public void setScheduledSize(int temp) {
        editor.putInt("scheduledSize", temp);
        editor.commit();
    }

    public boolean isAdPaused() {
        return settings.getBoolean("AD_PAUSED", false);
    }

    public void setAdPaused(boolean isPaused) {
        editor.putBoolean("AD_PAUSED", isPaused);
        editor.commit();
    }

    public boolean isPurchased() {
        // The purchase state is stored under the key "SYS_SETTINGS". Renaming that key would lose
        // existing purchase status.
        return settings.getBoolean("SYS_SETTINGS", false);
    }

    public void setPurchased(boolean status) {
        editor.putBoolean("SYS_SETTINGS", status);
        editor.commit();
    }
}
