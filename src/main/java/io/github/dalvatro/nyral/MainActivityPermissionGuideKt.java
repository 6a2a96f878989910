/*
 * Walks the user through missing grants at first launch and writes a done flag to the app_prefs
 * preferences once nothing is missing. runFirstRunPermissionGuide requests runtime permissions
 * first. startNextSpecialPermission opens one settings screen per call and skips grants already
 * held, so calling it again after each step advances the guide.
 */
package io.github.dalvatro.nyral;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * First-run permission guide. Requests POST_NOTIFICATIONS / RECORD_AUDIO, then opens the
 * settings screens for the special grants (draw-over-apps, all-files access,
 * install-from-unknown-sources) one at a time.
 *
 * `firstRunGuideState` records the step that is waiting: 1 runtime permissions, 2 overlay,
 * 3 all-files access, 4 unknown sources, 0 none.
 */
public final class MainActivityPermissionGuideKt {
    public static final void runFirstRunPermissionGuide(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Once first_run_perms_done is true, the guide never runs again.
        if (activity.getSharedPreferences("app_prefs", 0).getBoolean("first_run_perms_done", false)) {
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        // Notification permission is a runtime request only from API 33, so older versions are not
        // asked.
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
        }
        if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            permissions.add("android.permission.RECORD_AUDIO");
        }
        if (!permissions.isEmpty()) {
            // State 1 marks the runtime step as waiting before the dialog appears. If the request
            // throws, the state is cleared and the guide moves straight on to the special grants.
            activity.setFirstRunGuideState$app_release(1);
            try {
                activity.requestPermissions(permissions.toArray(new String[0]), activity.getREQ_GUIDE_PERMS$app_release());
                return;
            } catch (Exception e) {
                activity.setFirstRunGuideState$app_release(0);
            }
        }
        startNextSpecialPermission(activity);
    }

    /**
     * Checks overlay, all-files access and unknown-source installs in that fixed order, opens only
     * the first one missing, then returns.
     */
    public static final void startNextSpecialPermission(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!Settings.canDrawOverlays(activity)) {
            activity.setFirstRunGuideState$app_release(2);
            try {
                activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                return;
            } catch (Exception e) {
                // If a settings screen cannot be opened, the state is reset and the method stops
                // without setting the done flag, so the guide is tried again on a later call.
                activity.setFirstRunGuideState$app_release(0);
                return;
            }
        }
        if (!Environment.isExternalStorageManager()) {
            activity.setFirstRunGuideState$app_release(3);
            try {
                activity.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                return;
            } catch (Exception e) {
                activity.setFirstRunGuideState$app_release(0);
                return;
            }
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.setFirstRunGuideState$app_release(4);
            try {
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                return;
            } catch (Exception e) {
                activity.setFirstRunGuideState$app_release(0);
                return;
            }
        }
        // Reached only when all three special grants are held. The runtime permissions are not
        // rechecked here.
        activity.setFirstRunGuideState$app_release(0);
        activity.getSharedPreferences("app_prefs", 0).edit().putBoolean("first_run_perms_done", true).apply();
    }
}
