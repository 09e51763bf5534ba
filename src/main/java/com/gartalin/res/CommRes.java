package com.gartalin.res;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/** Dialogs shared by the app's screens. */
public final class CommRes {
    private CommRes() {
    }

    /** Shows the app's name and its version (the package's versionName). */
    public static void showAboutDialog(Context context, String appName) {
        String version;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        new AlertDialog.Builder(context)
                .setTitle(appName)
                .setMessage(appName + " " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
