/*
 * Holds shared string constants: app and publisher names, a feedback address, the reSchedule and
 * cancelSchedule strings, and the SQLite database, table and column names. CREATE_QUERY builds the
 * table definition from those names, so renaming a column constant changes the schema that
 * DatabaseHelper creates.
 */
package com.ixtevan.clearnotification;

public class Constants {
    public static final String PLAY_APP_PUB_NAME="PERFECT+APPS";
    public static final String FEEDBACK_MAILID="feedback@mail.example";
    public static final String APP_NAME = "Clear+";
    public static final String TABLE_NAME = "profile_settings";
    public static final String DATABASE_NAME = "clear_db";
    public static final String N_TIME = "n_time";
    public static final String N_ID = "n_id";
    public static final String N_TAG = "n_tag";
    public static final String N_PKG = "n_pkg";
    public static final String N_MAIN_TEXT = "n_main_text";
    public static final String N_SUB_TEXT = "n_sub_text";
    public static final String RESCHEDULE = "reSchedule";
    public static final String CANCEL_SCHEDULE = "cancelSchedule";

    /**
     * Expands to "CREATE TABLE profile_settings (n_time INTEGER, n_id INTEGER, n_tag VARCHAR(32),
     * ...)"; SQLite does not enforce the VARCHAR length.
     */
    public static final String CREATE_QUERY = "CREATE TABLE " +TABLE_NAME+
            " (" +
            N_TIME + " INTEGER, " +
            N_ID+" INTEGER, "+
            N_TAG+" VARCHAR(32), " +
            N_PKG+" VARCHAR(32), " +
            N_MAIN_TEXT+" VARCHAR(32), " +
            N_SUB_TEXT+" VARCHAR(32)"+
            ")";
}
