/*
 * Acts as a Cordova plugin bridge. execute takes an action name from the web layer and dispatches
 * it on the Cordova thread pool. Each handler either answers through the CallbackContext with JSON
 * built from SettingsManager, NotificationUtil and CommonUtil, or starts an activity, dialog,
 * service or toast. Read handlers pack settings and notification data into JSONObject or JSONArray
 * results, and write handlers unpack the JSON arguments into SettingsManager setters. Work that
 * touches views or launches activities is posted back to the UI thread, because dispatch runs off
 * it. All handlers read the shared context field, which execute sets before queuing the work.
 */
package com.ixtevan.clearnotification;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action extends CordovaPlugin {
	/**
	 * Application context, reassigned on every execute call before the background task is queued;
	 * every helper below reads it, so none of them can run before execute has set it.
	 */
	Context context;

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

		System.out.println("Action Received: " + action);
		// Using the application context keeps the activity out of long-lived helpers; launches
		// through this context need FLAG_ACTIVITY_NEW_TASK, which is why several handlers below
		// set it.
		context = cordova.getActivity().getApplicationContext();
		
		// Dispatch runs on the thread pool so package scans and JSON building stay off the calling
		// thread; handlers that need views, dialogs or activity launches post themselves back with
		// runOnUiThread.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
                    if ("getAppList".equals(action)) {
                        callbackContext.success(retriveAppList());
                    } else if ("getMasterSettings".equals(action)) {
                        callbackContext.success(getMasterSettings());
                    } else if ("getAdvancedSettings".equals(action)) {
                        callbackContext.success(getAdvancedSettings());
                    } else if ("setAdvancedSettings".equals(action)) {
                        setAdvancedSettings(args.getJSONObject(0));
                        callbackContext.success();
                    } else if ("getSystemSettings".equals(action)) {
                        callbackContext.success(getSystemSettings());
                    } else if ("setSystemSettings".equals(action)) {
                        setSystemSettings(args.getJSONObject(0));
                        callbackContext.success();
                    } else if("setSelectedPkg".equals(action)) {
						setSelectedPkg(args);
						callbackContext.success();
					} else if("setMToggle".equals(action)) {
						setMToggle(args.getBoolean(0));
						callbackContext.success();
					} else if ("openNotificationListenerSettings".equals(action)) {
						openNotificationListenerSettings();
                        callbackContext.success();
					} else if ("isNotificationListenerOn".equals(action)) {
                        callbackContext.success(isNotificationListenerOn());
                    } else if ("getRecentNotifications".equals(action)) {
                        callbackContext.success(getRecentNotifications());
                    } else if("cancelSchedule".equals(action)) {
                        // The action name itself becomes the service extra key, so the service
                        // receives cancelSchedule=true; this branch and openApp do not call
                        // success or error on the callback.
                        manageSchedule(action);
                    } else if("openApp".equals(action)) {
                        openApp(args.getString(0));
                    } else if ("getOverviewDetails".equals(action)) {
                        callbackContext.success(getOverviewDetails(args.getString(0)));
                    } else if ("getNotificationDetails".equals(action)) {
                        callbackContext.success(getNotificationDetails(args.getJSONObject(0)));
                    } else if ("rateApp".equals(action)) {
                        rateApp();
                        callbackContext.success();
                    } else if ("moreApps".equals(action)) {
                        moreApps();
                        callbackContext.success();
                    } else if ("sendFeedback".equals(action)) {
                        sendFeedback();
                        callbackContext.success();
                    } else if ("connectWithUs".equals(action)) {
                        connectWithUs();
                        callbackContext.success();
                    } else if ("showToast".equals(action)) {
                        showToast(args.getString(0));
                        callbackContext.success();
                    } else if ("hideSplashScreen".equals(action)) {
                        hideSplashScreen();
                        callbackContext.success();
                    } else if ("openBilling".equals(action)) {
                        openBilling();
                        callbackContext.success();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
			}
		});
		
		return true;
	}

	/**
	 * A new NotificationUtil is made per call and its array returned unchanged; getMasterSettings
	 * also embeds this result.
	 */
	private JSONArray getRecentNotifications() {
        NotificationUtil nUtil = new NotificationUtil(context);
        return nUtil.retrieveRecentNotifications();
    }

	/**
	 * Uses the same keys that setAdvancedSettings reads, so the web side can edit this object and
	 * send it back; interval goes out as an int while the setter reads it with getString, which
	 * Android's org.json also accepts for numbers.
	 */
	private JSONObject getAdvancedSettings() throws JSONException {
		SettingsManager settings = new SettingsManager(context);
		JSONObject jsonObj = new JSONObject();

		jsonObj.put("interval", settings.getIntervalInt());

		jsonObj.put("timeflag", settings.getTimeFlag());
		jsonObj.put("fromHrs", settings.getFromHrs());
		jsonObj.put("toHrs", settings.getToHrs());
		jsonObj.put("fromMin", settings.getFromMin());
		jsonObj.put("toMin", settings.getToMin());

		jsonObj.put("textflag", settings.getTextFlag());
		jsonObj.put("actionValue", settings.getActionValue());

		JSONArray jsonArr = new JSONArray();
		// filterTexts comes from a set, so the array order is whatever order the set iterates in,
		// not insertion order.
		for(String text : settings.getFilterTexts()) {
			jsonArr.put(text);
		}
		jsonObj.put("filterTexts", jsonArr);

		return jsonObj;
	}

	private JSONObject getSystemSettings() throws JSONException {
		SettingsManager settings = new SettingsManager(context);
		JSONObject jsonObj = new JSONObject();

		jsonObj.put("historyFlag", settings.getHistoryFlag());
		jsonObj.put("archivePeriod", settings.getArchivePeriod());

		return jsonObj;
	}

    /**
     * Every key is required: each getBoolean, getInt or getString throws JSONException on a
     * missing key, and the setters run in order, so an object missing fromHrs still leaves
     * timeflag, textflag and actionValue already applied.
     */
    private void setAdvancedSettings(final JSONObject jsonObj) throws JSONException {
		SettingsManager settings = new SettingsManager(context);

		settings.setTimeFlag(jsonObj.getBoolean("timeflag"));
		settings.setTextFlag(jsonObj.getBoolean("textflag"));
		settings.setActionValue(jsonObj.getString("actionValue"));
		settings.setFromHrs(jsonObj.getInt("fromHrs"));
		settings.setToHrs(jsonObj.getInt("toHrs"));
		settings.setFromMin(jsonObj.getInt("fromMin"));
		settings.setToMin(jsonObj.getInt("toMin"));
		settings.setInterval(jsonObj.getString("interval"));

		JSONArray jsonArray = jsonObj.getJSONArray("filterTexts");
		// Gathering into a HashSet collapses duplicates, so ["a","a","b"] is stored as two texts.
		final Set<String> textList = new HashSet<String>();
		for(int i=0; i<jsonArray.length(); i++) {
			textList.add(jsonArray.getString(i));
		}
		settings.setFilterTexts(textList);
    }

    private void setSystemSettings(JSONObject jsonObj) throws JSONException {
		SettingsManager settings = new SettingsManager(context);

        // historyFlag is written before archivePeriod is read, so an object without archivePeriod
        // still updates the history flag before the JSONException is thrown.
        settings.setHistoryFlag(jsonObj.getBoolean("historyFlag"));

        String period = jsonObj.getString("archivePeriod");
        if(!settings.getArchivePeriod().equals(period)) {
		}
        settings.setArchivePeriod(period);
    }

    /**
     * Builds the whole dashboard state in one call: toggle flags, purchase state, the
     * selected-package count, recent notifications and the period summary, each part read through
     * its own SettingsManager or NotificationUtil instance.
     */
    private JSONObject getMasterSettings() throws JSONException {
        SettingsManager settings = new SettingsManager(context);

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("mToggle", settings.getMToggle());
        jsonObj.put("historyFlag", settings.getHistoryFlag());
		// Counts the package set saved by setSelectedPkg, not the installed apps.
		jsonObj.put("selectedCount", settings.getPkgList().size());
		jsonObj.put("schedulerSize", settings.getScheduledSize());
		jsonObj.put("notifications", getRecentNotifications());
        jsonObj.put("summary", getNotificationSummary());
        jsonObj.put("isPurchased", settings.isPurchased());

        return jsonObj;
    }

	private void setMToggle(boolean value) {
        final SettingsManager settings = new SettingsManager(context);
        settings.setMToggle(value);
        Log.d("MToggle", "Toggle: " + value);
    }

    /**
     * Expects the same objects retriveAppList returns, each with pkg and selected. The stored set
     * is replaced as a whole, so [{pkg:"a",selected:true},{pkg:"b",selected:false}] saves only
     * {"a"}. A missing key throws before setPkgList runs, so nothing is saved in that case.
     */
    private void setSelectedPkg(JSONArray jsonArray) throws JSONException {
		SettingsManager settings = new SettingsManager(context);

        Set<String> pkgList = new HashSet<String>();
        // collect the packages marked as selected
        for(int i=0; i<jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if(jsonObject.getBoolean("selected")) {
                pkgList.add(jsonObject.getString("pkg"));
            }
        }

        settings.setPkgList(pkgList);
	}

    /**
	 * Retrieves the full list of installed app with label,icon and package name details.
	 * The selected packages are also retrieved.
	 *
	 * @return the array of json objects with name, imgData, pkg and selected values.
	 * */
	private JSONArray retriveAppList() throws JSONException {
		SettingsManager settings = new SettingsManager(context);

        PackageManager pkgManager = context.getPackageManager();
        // One JSON object is built per entry in this list, so the loop's work grows with the
        // number of apps returned.
        List<ResolveInfo> appList = CommonUtil.getAllApps(pkgManager);

        JSONArray jsonArray = new JSONArray();
        Set<String> pkgList = settings.getPkgList();

        // pack the label, icon data and package name of each app
        for (ResolveInfo resolveInfo : appList) {
            JSONObject jsonObj = new JSONObject();
            String pkgName = resolveInfo.activityInfo.packageName;

            jsonObj.put("name", resolveInfo.loadLabel(pkgManager));
            // The icon is loaded for every app and handed with the package name to
            // CommonUtil.backImagetoSD, whose return value becomes imgData.
            jsonObj.put("imgData", CommonUtil.backImagetoSD(context, pkgName, resolveInfo.loadIcon(pkgManager)));
            jsonObj.put("pkg", pkgName);
			// Marks apps already in the saved set so the UI can show current choices;
			// setSelectedPkg writes this same flag back.
			jsonObj.put("selected", pkgList.contains(pkgName));

            jsonArray.put(jsonObj);
        }

        return jsonArray;
    }
	
	/**
	 * Checks whether this app has notification listener access.
	 *
	 * @return a json array holding the single boolean result.
	 * */
	private JSONArray isNotificationListenerOn() {

        // Wrapped in a one-element array because CallbackContext.success has no boolean overload;
        // the web side reads index 0.
        JSONArray jsonArr = new JSONArray();
        jsonArr.put(CommonUtil.isNotificationListenerOn(context));

		return jsonArr;
	}
	
	/**
	 * Open the notification access page on Operating system.
	 * */
	private void openNotificationListenerSettings() {
		// Started from the activity rather than the application context, so this launch needs no
		// NEW_TASK flag.
		cordova.getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				cordova.getActivity().startActivity(intent);
	        }
	    });
	}

    /**
     * The dialog is built on the activity because an AlertDialog needs an activity context; the
     * app name from CommonUtil is shown bold through Html.fromHtml.
     */
    private void openApp(final String pkgName) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                builder.setMessage(Html.fromHtml("Do you want to open <b>"+ CommonUtil.getAppName(context.getPackageManager(), pkgName)+"</b>?"))
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PackageManager manager = context.getPackageManager();
                                try {
                                    Intent i = manager.getLaunchIntentForPackage(pkgName);
                                    // getLaunchIntentForPackage returns null for a package with no
                                    // launchable activity; throwing NameNotFoundException routes
                                    // that case into the empty catch, so pressing Yes then just
                                    // closes the dialog.
                                    if (i == null) {
                                        throw new PackageManager.NameNotFoundException();
                                    }
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    context.startActivity(i);

                                } catch (PackageManager.NameNotFoundException e) {
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
	 * Starts AppNotificationService with the given action set as a boolean extra.
	 *
	 * @param action
	 * 			Name of the extra passed to the service.
	 * */
	private void manageSchedule(final String action) {
	    // The action string is used as the extra's name with value true, so AppNotificationService
	    // tells requests apart by which extra is present.
	    cordova.getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	            Intent intent = new Intent(context, AppNotificationService.class);
	            intent.putExtra(action, true);
	            context.startService(intent);
	        }
	    });
	}

	/**
	 * Counts the archived notifications of today, the last 7 days and the last 30 days,
	 * as far as the archive period covers them.
	 *
	 * @return a json array of objects with time and count values.
	 * */
    private JSONArray getNotificationSummary() throws JSONException {

        JSONArray jsonArr = new JSONArray();
        SettingsManager settings = new SettingsManager(context);
        NotificationUtil util = new NotificationUtil(context);
        // The current moment, shared as the end of all three ranges below.
        Calendar toCal = Calendar.getInstance();

        String archivePeriod = settings.getArchivePeriod();
        // Buckets are cumulative by archive period: a value containing Month yields all three
        // entries, Week yields TODAY and LAST 7 DAYS, Day yields only TODAY, and any other value
        // yields an empty array.
        if(archivePeriod.contains("Day") || archivePeriod.contains("Week") || archivePeriod.contains("Month")) {
            Calendar fromCal = getStartOfDay(Calendar.getInstance());
            fromCal = getStartOfDay(fromCal);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("time", "TODAY");
            jsonObj.put("count", util.getNotificationCount(fromCal.getTimeInMillis(), toCal.getTimeInMillis()));
            jsonArr.put(jsonObj);
        }

        if(archivePeriod.contains("Week") || archivePeriod.contains("Month")) {
            Calendar fromCal = getStartOfDay(Calendar.getInstance());
            // Calendar.add treats DAY_OF_WEEK as a day offset and carries into month and year, so
            // run on the 10th this starts at 00:00 on the 3rd and ends now.
            fromCal.add(Calendar.DAY_OF_WEEK, -7);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("time", "LAST 7 DAYS");
            jsonObj.put("count", util.getNotificationCount(fromCal.getTimeInMillis(), toCal.getTimeInMillis()));
            jsonArr.put(jsonObj);
        }

        if(archivePeriod.contains("Month")) {
            Calendar fromCal = getStartOfDay(Calendar.getInstance());
            // Starts at midnight thirty days back, e.g. 00:00 on 1 March when run on 31 March.
            fromCal.add(Calendar.DAY_OF_YEAR, -30);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("time", "LAST 30 DAYS");
            jsonObj.put("count", util.getNotificationCount(fromCal.getTimeInMillis(), toCal.getTimeInMillis()));
            jsonArr.put(jsonObj);
        }

        return jsonArr;
    }

    /**
	 * Builds the overview of archived notifications, either one entry per day
	 * or one entry per package.
	 *
	 * @param type
	 * 			"time" to group by day, anything else to group by package.
	 * */
    private JSONArray getOverviewDetails(String type) throws JSONException {
        NotificationUtil nUtil = new NotificationUtil(context);
        JSONArray jsonArr = new JSONArray();

        if("time".equalsIgnoreCase(type)) {

            // Initialize date range calendar object to TODAY
            Calendar fromCal = Calendar.getInstance();
            Calendar toCal = Calendar.getInstance();

            // Modify the above calendar object to archived date range
            List<Long> range = nUtil.getNotificationDateRange();
            // With fewer than two values, both calendars stay at now, so the loop below still
            // emits a single Today entry.
            if(range != null && range.size() > 1) {
                fromCal.setTimeInMillis(range.get(0));
                toCal.setTimeInMillis(range.get(1));
            }

            // Widening to whole days makes the loop include both end days: toCal sits at
            // 23:59:59.999 of the last day and fromCal at 00:00 of the first.
            fromCal = getStartOfDay(fromCal);
            toCal = getEndOfDay(toCal);

            // Walks backward one day per step, newest first. For a range from the 3rd to the 5th
            // it emits the 5th, 4th and 3rd, then toCal becomes 23:59:59.999 on the 2nd, which is
            // below fromCal, so the loop stops.
            while (toCal.getTimeInMillis() > fromCal.getTimeInMillis()) {
                JSONObject jsonObj = new JSONObject();
                JSONObject dataObj = new JSONObject();
                // A separate calendar is needed because getStartOfDay mutates its argument, and
                // toCal must keep its end-of-day time for the next step.
                Calendar localFromCal = Calendar.getInstance();
                localFromCal.setTime(toCal.getTime());
                localFromCal = getStartOfDay(localFromCal);

                jsonObj.put("overview", getFormattedDate(toCal));
                // fromDate and toDate match the keys getNotificationDetails reads when no pkg is
                // present, so an entry's data object can be sent straight back.
                dataObj.put("fromDate", localFromCal.getTimeInMillis());
                dataObj.put("toDate", toCal.getTimeInMillis());
                jsonObj.put("data", dataObj);
                jsonArr.put(jsonObj);

                toCal.add(Calendar.DAY_OF_YEAR, -1);
            }
        } else {
            // In package mode, data carries only pkg, which getNotificationDetails prefers over
            // dates.
            for(String pkg : nUtil.getPkgList()) {
                JSONObject jsonObj = new JSONObject();
                JSONObject dataObj = new JSONObject();

                jsonObj.put("overview", CommonUtil.getAppName(context.getPackageManager(), pkg));
                dataObj.put("pkg", pkg);
                jsonObj.put("data", dataObj);
                jsonArr.put(jsonObj);
            }
        }

        return jsonArr;
    }

    /**
     * Accepts the data object from either overview mode. optString with a null default avoids a
     * throw when pkg is absent; without a usable pkg, fromDate and toDate are required and getLong
     * throws JSONException if either is missing.
     */
    private JSONArray getNotificationDetails(final JSONObject jsonObj) throws JSONException {
        NotificationUtil nUtil = new NotificationUtil(context);

        String pkgName = jsonObj.optString("pkg", null);
        if(CommonUtil.isNullOrEmpty(pkgName)) {
            return nUtil.retrieveNotifications(jsonObj.getLong("fromDate"), jsonObj.getLong("toDate"));
        } else {
            return nUtil.retrieveNotifications(pkgName);
        }
    }

    /**
     * Mutates and returns the same Calendar, so a caller that still needs the original time must
     * pass a copy, as getOverviewDetails does with localFromCal.
     */
    private Calendar getStartOfDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Moves to the last millisecond of the day, so a range ending here covers events up to
     * midnight.
     */
    private Calendar getEndOfDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar;
    }

    /**
     * Today and Yesterday are decided by day and year. Other dates print as, for example,
     * "TUE, 05 MAR" in the default locale, upper-cased.
     */
    private String getFormattedDate(Calendar calendar) {
        String retVal;
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Subtracting with Calendar.add makes 1 January yield 31 December of the previous year, so
        // the year check in the second branch still matches.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        int dayOfYearToday = today.get(Calendar.DAY_OF_YEAR);
        int dayOfYearCal = calendar.get(Calendar.DAY_OF_YEAR);

        // Comparing the year as well stops the same day-of-year in another year from showing as
        // Today.
        if(dayOfYearToday == dayOfYearCal && today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            retVal = "Today";
        } else if(yesterday.get(Calendar.DAY_OF_YEAR) == dayOfYearCal && yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            retVal = "Yesterday";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
            retVal = dateFormat.format(calendar.getTime()).toUpperCase(Locale.getDefault());
        }

        return retVal;
    }

    /**
     * Tries the store app's market: scheme first; if no activity handles it, the
     * ActivityNotFoundException falls back to the store's web page. NEW_TASK is required because
     * the launch goes through the application context.
     */
    private void rateApp() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final String packageName = context.getPackageName();
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        });
    }

    /**
     * Probes for one installed package: getPackageInfo throws NameNotFoundException when it is
     * absent, and the broad catch then opens the web page instead of the in-app profile link.
     */
    private void connectWithUs() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (Exception e) { // if the fb app is not installed, use the web url
                    Intent i =new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        });
    }

    /**
     * The subject gains " Pro" only when isPurchased is true, then " - Feedback" is appended. The
     * message/rfc822 type narrows handlers to mail apps, and a toast is shown when none is
     * installed.
     */
    private void sendFeedback() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                SettingsManager settings = new SettingsManager(context);
                try {
                    String subject = "Clear+";
                    if (settings.isPurchased()) {
                        subject = subject.concat(" Pro");
                    }
                    subject = subject.concat(" - Feedback");

                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.setType("message/rfc822");
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "feedback@mail.example" });
                    mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mailIntent);
                }
                catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(context, "No Application found to handle mails", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Posted to the UI thread because a Toast needs a thread with a Looper, which the pool thread
     * running the dispatch lacks.
     */
    private void showToast(final String data) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, data, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Same fallback as rateApp: the market: search link first, then the web search link when no
     * app handles it.
     */
    private void moreApps() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:EXAMPLE+PUBLISHER"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:EXAMPLE+PUBLISHER"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        });
    }

    /**
     * View lookup and visibility changes must run on the UI thread and against the activity's own
     * view hierarchy, so this uses the activity, not the context field.
     */
    private void hideSplashScreen() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ImageView imageView = cordova.getActivity().findViewById(R.id.splashScreen);
                imageView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * NEW_TASK is required because BillingActivity is started from the application context, not
     * from an activity.
     */
    private void openBilling() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Intent i = new Intent(context, BillingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
    }
}
