/*
 * Holds the app's user settings in static fields that both activities read and write, and copies
 * them to and from the private preferences file named pictureSettings. preload replaces every
 * field with its stored value or a fallback, and store writes them all back under the same keys.
 */
package com.pelnotix.picsure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedSettings {

    public static String author = "User";

    public static String description = "";

    public static String directory = "PicSure";

    public static String copyright = "";

    public static boolean usesFlash = true;

    public static boolean usesDirectShare;

    public static boolean hapticFeedback;

    public static boolean storesAsCSV;

    public static void preload(Activity activity) {
        // The fallbacks here, not the field initializers, apply after preload, so an author that
        // was never saved becomes empty rather than User.
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("pictureSettings", Context.MODE_PRIVATE);
        author = preferences.getString("author", "");
        description = preferences.getString("description", "");
        directory = preferences.getString("directory", "PicSure");
        copyright = preferences.getString("copyright", "");
        usesFlash = preferences.getBoolean("flash", true);
        usesDirectShare = preferences.getBoolean("share", false);
        hapticFeedback = preferences.getBoolean("hapticFeedback", false);
        storesAsCSV = preferences.getBoolean("csv", false);
    }

    public static void store(Activity activity) {
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("pictureSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("author", author);
        ed.putString("description", description);
        ed.putString("directory", directory);
        ed.putString("copyright", copyright);
        ed.putBoolean("flash", usesFlash);
        ed.putBoolean("share", usesDirectShare);
        ed.putBoolean("hapticFeedback", hapticFeedback);
        ed.putBoolean("csv", storesAsCSV);
        // apply writes asynchronously, so the method returns before the values reach disk.
        ed.apply();
    }


}
