/*
 * Decides when to ask the user to rate the app, using a launch count, an install time and an
 * opt-out flag kept in the "RateMyApp" preferences. onStart updates those preferences and copies
 * them into static fields; showRateDialogIfNeeded reads only the static fields, so onStart must
 * run first on each start. The dialog's OK button opens the store page and opts out for good,
 * while Cancel or dismissing clears the count and date so the count begins again.
 */
package com.selrelia.rateapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

public class RateMyApp {
 private static final String TAG = RateMyApp.class.getSimpleName();
 
 public static final boolean DEBUG = false;
 
 private static final String PREF_NAME = "RateMyApp";
 
 private static final String KEY_INSTALL_DATE = "install_date";
 private static final String KEY_LAUNCH_TIMES = "launch_times";
 private static final String KEY_OPT_OUT = "opt_out";
 
 public static final int INSTALL_DAYS = 3; // default
 public static final int LAUNCH_TIMES = 7; // default

 /**
  * Defaults to now, so before onStart the elapsed time since install is about zero.
  */
 private static Date mInstallDate = new Date();
 private static int mLaunchTimes = 0;
 private static boolean mOptOut = false;

 public static void onStart(Context mContext) {
    SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    // Record the install date on first launch
    if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
       Date now = new Date();
       editor.putLong(KEY_INSTALL_DATE, now.getTime());
       log("First install: " + now.toString());
    }

    int launch_times = pref.getInt(KEY_LAUNCH_TIMES, 0);
    launch_times++;
    editor.putInt(KEY_LAUNCH_TIMES, launch_times);
    log("Launch times; " + launch_times);

    // Committed before the fields below are read, so they hold this launch's values: after the
    // seventh start, mLaunchTimes is 7.
    editor.commit();

    mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
    mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
    mOptOut = pref.getBoolean(KEY_OPT_OUT, false);

    printStatus(mContext);
 }

 public static void showRateDialogIfNeeded(Context context) {
    if( shouldShowRateDialog()) {
       showRateDialog(context);
    }
 }

 private static boolean shouldShowRateDialog() {
    if (mOptOut) {
       return false;
    } else {
       // Example: on the 7th launch this returns true at once; with 3 launches, 40 hours after the
       // recorded date it is true through the time check, and after 20 hours it is false.
       if (mLaunchTimes >= LAUNCH_TIMES) {
          return true;
       }
       // 36 h × 3,600 s × 1,000 ms gives this value.
       long threshold = 129600000L; // 36 hours
       if (new Date().getTime() - mInstallDate.getTime() >= threshold) {
          return true;
       }
       return false;
    }
 }

 public static void showRateDialog(final Context context) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_title);
    builder.setMessage(R.string.dialog_message);

    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
          final String appPackage = context.getPackageName();
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));

          context.startActivity(intent);
          // Opt-out is set after the store page is started, and from then on shouldShowRateDialog
          // always returns false.
          setOptOut(context, true);
       }
    });

    builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
          clearSharedPreferences(context);
       }
    });

    builder.setOnCancelListener(new OnCancelListener() {
       public void onCancel(DialogInterface dialog) {
          clearSharedPreferences(context);
       }
    });

    builder.create().show();
 }

 /**
  * Opt-out is kept; the next onStart records a new install date and the count starts again at 1,
  * so both triggers start over.
  */
 private static void clearSharedPreferences(Context context) {

    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    editor.remove(KEY_INSTALL_DATE);
    editor.remove(KEY_LAUNCH_TIMES);
    editor.commit();
 }

 private static void setOptOut(final Context context, final boolean optOut) {
    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    Editor editor = pref.edit();
    editor.putBoolean(KEY_OPT_OUT, optOut);
    editor.commit();
 }

 private static void log(final String msg) {
    // DEBUG is a compile-time false, so no log output is written.
    if (DEBUG)
       Log.v(TAG, msg);
 }

 private static void printStatus(Context context) {

    final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

    log("*** RateMyApp Status ***");
    log("Install Date: " + new Date(pref.getLong(KEY_INSTALL_DATE, 0)));
    log("Launch Times: " + pref.getInt(KEY_LAUNCH_TIMES, 0));
    log("Opt out: " + pref.getBoolean(KEY_OPT_OUT, false));

 }

}
