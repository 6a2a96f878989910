/*
 * Builds the list of permission entries a settings screen can show, each pairing display text with
 * three lambdas: available decides whether the entry applies, isOk reports current status, and
 * onTap starts a runtime request or hands off to PermActions. Most isOk checks query the system
 * each time they run, but the root entry compares the rootGranted value captured when build was
 * called, and rooted defaults to false when RootCheck has no cached answer, so the list must be
 * rebuilt to reflect root changes. The four entries marked advanced always report false because
 * their state is not queried here. groupTitle supplies the header for each kind value used in
 * build.
 */
package io.github.dalvatro.nyral

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings

/**
 * 权限目录：每个 spec 按 kind（0/1/2）分组，组标题见 groupTitle。
 */
object PermCatalog {

    /**
     * Request code passed with the notification and microphone requests; Android returns it to the
     * activity's onRequestPermissionsResult, so a handler there must match this value to recognise
     * these results.
     */
    const val REQ_RUNTIME = 2001 // 可运行时申请的权限回调

    /** rooted：Root 是否可用（默认取 RootCheck 缓存）；rootGranted == 1 表示已授权 */
    fun build(act: Activity, rootGranted: Int, rooted: Boolean = RootCheck.cachedRooted() ?: false): List<PermSpec> = listOf(
        PermSpec(R.drawable.ic_perm_notification, act.getString(R.string.perm_05), act.getString(R.string.perm_06), 0,
            { Build.VERSION.SDK_INT >= 33 },
            { act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED },
            { it.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_RUNTIME) }, false, false),
        PermSpec(R.drawable.ic_perm_mic, act.getString(R.string.perm_07), act.getString(R.string.perm_08), 0,
            { true },
            { act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED },
            { it.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RUNTIME) }, false, false),
        PermSpec(R.drawable.ic_perm_overlay, act.getString(R.string.perm_09), act.getString(R.string.perm_10), 0,
            { true },
            { Settings.canDrawOverlays(act) },
            { PermActions.INSTANCE.openOverlay(it) }, false, false),
        PermSpec(R.drawable.ic_perm_alarm, act.getString(R.string.perm_30), act.getString(R.string.perm_31), 1,
            { true },
            { PermActions.INSTANCE.exactAlarmOk(act) },
            { PermActions.INSTANCE.openExactAlarm(it) }, false, false),
        PermSpec(R.drawable.ic_perm_battery, act.getString(R.string.perm_28), act.getString(R.string.perm_29), 1,
            { true },
            { PermActions.INSTANCE.batteryOk(act) },
            { PermActions.INSTANCE.openBattery(it) }, false, false),
        PermSpec(R.drawable.ic_perm_package, act.getString(R.string.perm_32), act.getString(R.string.perm_33), 1,
            { true },
            { false },
            { PermActions.INSTANCE.openAutoStart(it) }, false, true),
        PermSpec(R.drawable.ic_perm_background, act.getString(R.string.perm_34), act.getString(R.string.perm_35), 1,
            { true },
            { false },
            { PermActions.INSTANCE.openBackground(it) }, false, true),
        PermSpec(R.drawable.ic_perm_lock, act.getString(R.string.perm_36), act.getString(R.string.perm_37), 1,
            { true },
            { false },
            { PermActions.INSTANCE.openLockScreen(it) }, false, true),
        PermSpec(R.drawable.ic_perm_popup, act.getString(R.string.perm_38), act.getString(R.string.perm_39), 1,
            { true },
            { false },
            { PermActions.INSTANCE.openPopup(it) }, false, true),
        PermSpec(R.drawable.ic_perm_folder, act.getString(R.string.perm_11), act.getString(R.string.perm_12), 2,
            { true },
            { Environment.isExternalStorageManager() },
            { PermActions.INSTANCE.openAllFiles(it) }, false, false),
        PermSpec(R.drawable.ic_perm_package, act.getString(R.string.perm_13), act.getString(R.string.perm_14), 2,
            { true },
            { act.packageManager.canRequestPackageInstalls() },
            { PermActions.INSTANCE.openUnknownSources(it) }, false, false),
        // Root 为深度能力：可用看 rooted，授权看 rootGranted。
        PermSpec(R.drawable.ic_perm_root, act.getString(R.string.perm_24), act.getString(R.string.perm_25), 2,
            { rooted }, { rootGranted == 1 },
            { PermActions.INSTANCE.rootHint(it) }, true, false),
    )

    /**
     * Maps the kind value from each spec to its group header: kind 1 gives perm_48 and kind 2
     * gives perm_49.
     */
    fun groupTitle(act: Activity, kind: Int): String = when (kind) {
        // The else branch covers kind 0 and any unexpected value, so a spec with kind 5 would
        // still get the perm_47 header rather than failing.
        1 -> act.getString(R.string.perm_48); 2 -> act.getString(R.string.perm_49); else -> act.getString(R.string.perm_47)
    }
}
