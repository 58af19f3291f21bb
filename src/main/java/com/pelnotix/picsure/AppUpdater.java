/*
 * Asks Google Play, through the Play Core update manager, whether a newer build of the app is
 * published, and if so launches the flexible in-app update flow on the given activity. The lookup
 * is asynchronous, so checkForUpdates returns at once and the decision is made in the success
 * callback.
 */
package com.pelnotix.picsure;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdater {

    /**
     * Passed with the update flow so the activity's result callback can tell this request apart
     * from others.
     */
    private final int UPDATE_REQUEST_CODE = 1235235;

    private final AppUpdateManager appUpdateManager;

    private final Activity mainActivity;

    public AppUpdater(Activity mainActivity) {
        this.appUpdateManager = AppUpdateManagerFactory.create(mainActivity);
        this.mainActivity = mainActivity;
    }


    public void checkForUpdates() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(updateInfo -> {
            if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            updateInfo,
                            mainActivity,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
                            // Request code to identify updates
                            UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
        });
    }

}
