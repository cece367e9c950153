/*
 * Clears other apps' notifications as they are posted, following the user's settings.
 * onNotificationPosted asks processClear whether a notification qualifies and captures its
 * identity and first two non-empty texts in a NotificationBean. It then either cancels and saves
 * the notification at once or, when a clear interval is set, adds it to scheduledList and starts a
 * one-second Timer. The timer task cancels and saves entries older than the interval, and stops
 * the timer once the list is empty. scheduledList and the timer are shared with the timer thread,
 * so changes to them hold the service's monitor, and the list size is mirrored into settings.
 */
package com.ixtevan.clearnotification;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AppNotificationService extends NotificationListenerService {

    SettingsManager settings;
    NotificationUtil nUtil;
    Calendar calendar;
    Set<NotificationBean> scheduledList;
    Timer timer;
    private TimerTask timerTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Cancel Service", "Cancel");
        // A cancelSchedule command drops every pending clear and stops the timer; a reSchedule
        // command restarts the timer from scratch if entries are still pending.
        if (intent.getBooleanExtra("cancelSchedule", false)) {
            cancelClearSchedule();
        } else if (intent.getBooleanExtra("reSchedule", false)) {
            startTimer(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new SettingsManager(getApplicationContext());
        nUtil = new NotificationUtil(getApplicationContext());
        calendar = Calendar.getInstance();

        // Starts with an empty schedule and a stored size of zero, so the size kept in settings
        // matches the empty list.
        cancelClearSchedule();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (processClear(sbn)) {
            NotificationBean notificationBean = new NotificationBean();
            ArrayList<String> texts = CommonUtil.getContent(sbn.getNotification());
            notificationBean.setnId(sbn.getId());
            notificationBean.setnTag(sbn.getTag());
            notificationBean.setnPkg(sbn.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBean.setnKey(sbn.getKey());
            }
            notificationBean.setTime(Calendar.getInstance().getTimeInMillis());
            // i counts only non-empty texts. For ["", "Alice", "Hi", "x"] the main text is "Alice"
            // and the subtext is "Hi", and the loop stops there.
            int i = 0;
            for (String text : texts) {
                if (!CommonUtil.isNullOrEmpty(text)) {
                    if (i == 0) {
                        notificationBean.setMainText(text);
                    } else if (i == 1) {
                        notificationBean.setSubText(text);
                        break;
                    }
                    i++;
                }
            }
            // A single non-empty text is moved into subText and mainText becomes empty, so
            // ["Alice"] gives main "" and sub "Alice".
            if (CommonUtil.isNullOrEmpty(notificationBean.getSubText())) {
                notificationBean.setSubText(notificationBean.getMainText());
                notificationBean.setMainText("");
            }
            // An interval of zero or less clears at once; a positive interval is read as seconds
            // by the timer task.
            if (settings.getIntervalInt() > 0) {
                addToScheduler(notificationBean);
            } else {
                cancelNotification(notificationBean);
            }
        }
    }

    /**
     * Ongoing notifications, a disabled master toggle, or a package outside the chosen list always
     * yield false. The optional time window and text filter then refine the answer, and isNotClear
     * inverts both, so that matching notifications are kept instead of cleared.
     */
    private boolean processClear(StatusBarNotification sNotification) {
        boolean retVal = false;
        if (!sNotification.isOngoing()) {
            if (settings.getMToggle()) {
                if (settings.getPkgList().contains(sNotification.getPackageName())) {
                    retVal = true;
                    if (settings.getTimeFlag()) {
                        Calendar fromCal = Calendar.getInstance();
                        fromCal.set(Calendar.HOUR_OF_DAY, settings.getFromHrs());
                        fromCal.set(Calendar.MINUTE, settings.getFromMin());
                        Calendar toCal = Calendar.getInstance();
                        toCal.set(Calendar.HOUR_OF_DAY, settings.getToHrs());
                        toCal.set(Calendar.MINUTE, settings.getToMin());

                        // A start later than the end means the window spans midnight. With 22:00
                        // to 06:00, a post at 02:00 moves the start to yesterday 22:00 and falls
                        // inside. A post at 23:00 moves the end to tomorrow 06:00 and also falls
                        // inside. A post at 12:00 lies before today's 22:00 and falls outside.
                        if (fromCal.getTimeInMillis() > toCal.getTimeInMillis()) {
                            // Across midnight: before today's end the window began yesterday
                            if (sNotification.getPostTime() < toCal.getTimeInMillis()) {
                                fromCal.add(Calendar.DAY_OF_YEAR, -1);
                            } else {
                                toCal.add(Calendar.DAY_OF_YEAR, 1);
                            }
                        }
                        // Both bounds are exclusive, so a post at exactly the start or end counts
                        // as outside.
                        if (sNotification.getPostTime() > fromCal.getTimeInMillis() &&
                                sNotification.getPostTime() < toCal.getTimeInMillis()) {
                            retVal = true;
                        } else {
                            retVal = false;
                        }
                        // In keep mode the result flips: notifications inside the window are kept
                        // and those outside are cleared.
                        if (settings.isNotClear()) {
                            if (!retVal) {
                                retVal = true;
                            } else {
                                retVal = false;
                            }
                        }
                    }

                    // retVal is true here. In clear mode this resets it to false, so only a filter
                    // match below clears the notification; in keep mode it stays true and a match
                    // sets it to false.
                    if (retVal && settings.getTextFlag()) {
                        if (!settings.isNotClear()) {
                            if (!retVal) {
                                retVal = true;
                            } else {
                                retVal = false;
                            }
                        }
                        ArrayList<String> texts = CommonUtil.getContent(sNotification.getNotification());
                        if (!CommonUtil.isNullOrEmpty(texts)) {
                            for (String str : texts) {
                                // Matching is a case-insensitive substring test in the default
                                // locale. A match in any text decides the result, and a
                                // notification with no texts keeps the value set above.
                                String lowerText = str.toLowerCase(Locale.getDefault());
                                boolean matched = false;
                                for (String filter : settings.getFilterTexts()) {
                                    if (lowerText.contains(filter.toLowerCase(Locale.getDefault()))) {
                                        matched = true;
                                        break;
                                    }
                                }
                                if (matched) {
                                    if (settings.isNotClear()) {
                                        retVal = false;
                                    } else {
                                        retVal = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Forgets the pending entries without cancelling their notifications.
     */
    private synchronized void cancelClearSchedule() {
        stopTimer();
        scheduledList = null;
        settings.setScheduledSize(0);
    }

    /**
     * A TimerTask cannot be scheduled again once it has been scheduled or cancelled, so startTimer
     * forces a fresh task for each new Timer.
     */
    private void createTimerTask(boolean forceCreate) {
        if (timerTask == null || forceCreate) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Clears scheduled notifications that are older than the configured interval;
                    // the main thread changes the same schedule, so the run holds the service's lock
                    synchronized (AppNotificationService.this) {
                        // For an interval of 30 this is now minus 30000 ms, so only beans recorded
                        // more than 30 seconds ago are cleared.
                        long clearBefore = Calendar.getInstance().getTimeInMillis() - (settings.getIntervalInt() * 1000);
                        List<NotificationBean> beanList = new ArrayList<>();
                        if (!CommonUtil.isNullOrEmpty(scheduledList)) {
                            // Iterates over a copy because manageSheduleList removes entries from
                            // the set inside the loop.
                            for (NotificationBean bean : new ArrayList<NotificationBean>(scheduledList)) {
                                Log.d("DEBUG", "Pkg: " + scheduledList.size() + "; interval : " + clearBefore + "; beanTime : " + bean.getTime());
                                if (bean.getTime() < clearBefore) {
                                    beanList.add(bean);
                                    manageSheduleList(bean, true);
                                    cancelUserNotification(bean);
                                }
                            }
                            nUtil.saveNotifications(beanList);
                        } else {
                            // Nothing is left to clear, so the sweep stops until addToScheduler
                            // starts it again.
                            stopTimer();
                        }
                    }
                }
            };
        }
    }

    private void cancelUserNotification(NotificationBean bean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(bean.getnKey());
        } else {
            cancelNotification(bean.getnPkg(), bean.getnTag(), bean.getnId());
        }
    }

    /**
     * Membership follows NotificationBean's equals and hashCode. A bean rebuilt in
     * onNotificationRemoved therefore removes an entry only if that equality treats the two as the
     * same. The set is created lazily because cancelClearSchedule leaves it null.
     */
    private synchronized void manageSheduleList(NotificationBean bean, boolean isRemove) {
        if (scheduledList == null) {
            scheduledList = new HashSet<>();
        }
        if (isRemove) {
            scheduledList.remove(bean);
        } else {
            scheduledList.add(bean);
        }
        settings.setScheduledSize(scheduledList.size());
    }

    private void addToScheduler(NotificationBean bean) {
        manageSheduleList(bean, false);
        // Without force, a running timer is kept, so the new entry joins the existing sweep.
        startTimer(false);
    }

    /**
     * A forced call first stops any running timer and restarts only if entries are pending. A
     * normal call starts a timer only when none is running, and never when the interval is zero or
     * less.
     */
    private synchronized void startTimer(boolean forceReschedule) {
        if (forceReschedule) {
            stopTimer();
            forceReschedule = CommonUtil.isNullOrEmpty(scheduledList) ? false : true;
        }
        if ((settings.getIntervalInt() > 0) && (timer == null || forceReschedule)) {
            // The timer and its task are both replaced, since a cancelled Timer cannot schedule
            // new tasks. The sweep runs at once and then every second.
            timer = new Timer();
            createTimerTask(true);
            timer.schedule(timerTask, 0, 1000);
        }
    }

    /**
     * Does nothing when no task was ever created. Nulling timer is what lets startTimer create a
     * new one later.
     */
    private synchronized void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }
    }

    private void cancelNotification(NotificationBean bean) {
        cancelUserNotification(bean);
        nUtil.saveNotification(bean);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        super.onNotificationRemoved(sbn, rankingMap);
        // The stored size skips this work when nothing is scheduled. Otherwise the removed
        // notification is dropped from the schedule so the sweep does not clear it later.
        if (settings.getScheduledSize() > 0) {
            NotificationBean bean = new NotificationBean();
            bean.setnId(sbn.getId());
            bean.setnTag(sbn.getTag());
            bean.setnPkg(sbn.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bean.setnKey(sbn.getKey());
            }
            bean.setTime(Calendar.getInstance().getTimeInMillis());
            manageSheduleList(bean, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the sweep so the timer thread does not outlive the listener.
        stopTimer();
        Log.d("DESTROY", "Listener Destroyed");
    }
}
