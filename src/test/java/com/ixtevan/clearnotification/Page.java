package com.ixtevan.clearnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import com.android.vending.billing.UnpaidBillingService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Play's billing stand-in served for its intent, MainActivity launched as the launcher does, and
 * the page's calls made to the Action plugin that MainActivity's Cordova handed out.
 */
class Page {
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    final CordovaPlugin action;

    Page() {
        freshDatabase();
        serveBilling(new UnpaidBillingService(app));
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        action = appView.getPluginManager().getPlugin("Action");
        idle();
    }

    /** Serves this account for Play's billing bind intent, in place of any served before. */
    static void serveBilling(UnpaidBillingService billing) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", UnpaidBillingService.class.getName()), billing);
    }

    /** DatabaseHelper keeps its instance across Robolectric's applications; each test starts with its own. */
    static void freshDatabase() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "DBHelper", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the action with JSON arguments as the page does; answers its result, if any, once its work has run. */
    Object call(String name, Object... args) throws Exception {
        final PluginResult[] result = new PluginResult[1];
        ThreadPoolExecutor pool = (ThreadPoolExecutor) action.cordova.getThreadPool();
        long done = pool.getCompletedTaskCount() + 1;
        action.execute(name, new JSONArray(args), new CallbackContext(name, null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        });
        while (pool.getCompletedTaskCount() < done) {
            Thread.sleep(5);
        }
        idle();
        String message = result[0] == null ? null : result[0].getMessage();
        return message == null ? null : new JSONTokener(message).nextValue();
    }
}
