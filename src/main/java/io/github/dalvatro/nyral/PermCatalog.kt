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
            available = { Build.VERSION.SDK_INT >= 33 },
            isOk = { act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED },
            onTap = { it.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_RUNTIME) }),
        PermSpec(R.drawable.ic_perm_mic, act.getString(R.string.perm_07), act.getString(R.string.perm_08), 0,
            available = { true },
            isOk = { act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED },
            onTap = { it.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RUNTIME) }),
        PermSpec(R.drawable.ic_perm_overlay, act.getString(R.string.perm_09), act.getString(R.string.perm_10), 0,
            available = { true },
            isOk = { Settings.canDrawOverlays(act) },
            onTap = { PermActions.openOverlay(it) }),
        PermSpec(R.drawable.ic_perm_alarm, act.getString(R.string.perm_30), act.getString(R.string.perm_31), 1,
            available = { true },
            isOk = { PermActions.exactAlarmOk(act) },
            onTap = { PermActions.openExactAlarm(it) }),
        PermSpec(R.drawable.ic_perm_battery, act.getString(R.string.perm_28), act.getString(R.string.perm_29), 1,
            available = { true },
            isOk = { PermActions.batteryOk(act) },
            onTap = { PermActions.openBattery(it) }),
        PermSpec(R.drawable.ic_perm_package, act.getString(R.string.perm_32), act.getString(R.string.perm_33), 1,
            available = { true },
            isOk = { false },
            onTap = { PermActions.openAutoStart(it) }, advanced = true),
        PermSpec(R.drawable.ic_perm_background, act.getString(R.string.perm_34), act.getString(R.string.perm_35), 1,
            available = { true },
            isOk = { false },
            onTap = { PermActions.openBackground(it) }, advanced = true),
        PermSpec(R.drawable.ic_perm_lock, act.getString(R.string.perm_36), act.getString(R.string.perm_37), 1,
            available = { true },
            isOk = { false },
            onTap = { PermActions.openLockScreen(it) }, advanced = true),
        PermSpec(R.drawable.ic_perm_popup, act.getString(R.string.perm_38), act.getString(R.string.perm_39), 1,
            available = { true },
            isOk = { false },
            onTap = { PermActions.openPopup(it) }, advanced = true),
        PermSpec(R.drawable.ic_perm_folder, act.getString(R.string.perm_11), act.getString(R.string.perm_12), 2,
            available = { true },
            isOk = { Environment.isExternalStorageManager() },
            onTap = { PermActions.openAllFiles(it) }),
        PermSpec(R.drawable.ic_perm_package, act.getString(R.string.perm_13), act.getString(R.string.perm_14), 2,
            available = { true },
            isOk = { act.packageManager.canRequestPackageInstalls() },
            onTap = { PermActions.openUnknownSources(it) }),
        // Root 为深度能力：可用看 rooted，授权看 rootGranted。
        PermSpec(R.drawable.ic_perm_root, act.getString(R.string.perm_24), act.getString(R.string.perm_25), 2,
            rootOnly = true, available = { rooted }, isOk = { rootGranted == 1 },
            onTap = { PermActions.rootHint(it) }),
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
