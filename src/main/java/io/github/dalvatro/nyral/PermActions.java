/*
 * Each method tries to open one system settings page for this app, usually a package-scoped intent
 * first, then a generic one, and finally the app details page or a long toast when nothing starts.
 * Failures are caught rather than thrown, so callers never see an exception from a missing screen.
 * The two check methods, batteryOk and exactAlarmOk, read system services and treat any error or
 * missing service as not granted.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * 权限相关设置页的跳转与状态检查，跳转失败时退回应用详情页或提示。
 */
public final class PermActions {
    public static final PermActions INSTANCE;

    private PermActions() {
        super();
    }

    /**
     * When the app is not yet exempt, the direct per-package request is tried, and a successful
     * start ends the method. If the app is already exempt, or that request throws, the general
     * exemption list opens instead, then app details.
     */
    public final void openBattery(Activity act) {
        if (!this.batteryOk(act)) {
            boolean requestFailed = false;
            try {
                Intent request = (new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + act.getPackageName())));
                act.startActivity(request);
            } catch (Throwable e) {
                requestFailed = true;
            }

            if (!requestFailed) {
                return;
            }
        }

        boolean failed = false;
        try {
            act.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        } catch (Throwable e) {
            failed = true;
        }

        if (failed) {
            this.openAppDetail(act);
        }
    }

    public final void openLockScreen(Activity act) {
        // Toast duration 1 is Toast.LENGTH_LONG; the hint is shown before the notification page
        // opens.
        Toast.makeText(act, act.getString(R.string.perm_45), 1).show();
        this.openNotifSettings(act);
    }

    public final void openAutoStart(Activity act) {
        // Where isOplus is true, the vendor list is skipped entirely and only the hint and app
        // details are shown.
        if (this.isOplus()) {
            Toast.makeText(act, act.getString(R.string.perm_42), 1).show();
            this.openAppDetail(act);
            return;
        }

        // 依次尝试各品牌的自启动管理页，任一打开即结束
        for (String entry : CollectionsKt.listOf(
                "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
                "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
                "com.hihonor.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
                "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity",
                "com.iqoo.secure/.safeguard.PurviewTabActivity",
                "com.samsung.android.lool/.activity.BatterySettingsActivity",
                "com.meizu.safe/.permission.SmartBGActivity",
                "com.transsion.phonemaster/.autostart.AutoStartActivity"
        )) {
            // Entries are package/class; when '/' is missing, both calls return the whole entry. A
            // class starting with '.' is relative, so an entry 'p.q/.r.A' yields package p.q and
            // class p.q.r.A.
            String pkg = StringsKt.substringBefore(entry, '/', entry);
            String cls = StringsKt.substringAfter(entry, '/', entry);
            if (StringsKt.startsWith(cls, ".", false)) {
                cls = pkg.concat(cls);
            }

            // 268435456 is FLAG_ACTIVITY_NEW_TASK (0x10000000); the first component whose start
            // does not throw ends the loop.
            Intent intent = (new Intent()).setComponent(new ComponentName(pkg, cls)).addFlags(268435456);

            boolean failed = false;
            try {
                act.startActivity(intent);
            } catch (Throwable e) {
                failed = true;
            }

            if (!failed) {
                return;
            }
        }

        // Reached only when every listed component failed to start.
        Toast.makeText(act, act.getString(R.string.perm_43), 1).show();
        this.openAppDetail(act);
    }

    public final void openBackground(Activity act) {
        Toast.makeText(act, act.getString(R.string.perm_44), 1).show();
        this.openAppDetail(act);
    }

    public final void openNotifSettings(Activity act) {
        // The package extra scopes the page to this app; if the action is not handled, app details
        // opens instead.
        Intent intent = (new Intent("android.settings.APP_NOTIFICATION_SETTINGS")).putExtra(
                        "android.provider.extra.APP_PACKAGE",
                        act.getPackageName()
                );

        boolean failed = false;
        try {
            act.startActivity(intent);
        } catch (Throwable e) {
            failed = true;
        }

        if (failed) {
            this.openAppDetail(act);
        }
    }

    /**
     * Last fallback of the other methods: any failure here is swallowed, so nothing further is
     * shown.
     */
    public final void openAppDetail(Activity act) {
        try {
            Intent intent = (new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + act.getPackageName())));
            act.startActivity(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * Catches Exception rather than Throwable; openAllFiles and openOverlay follow the same
     * package-scoped, then generic, then toast chain.
     */
    public final void openUnknownSources(Activity act) {
        try {
            act.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + act.getPackageName())));
        } catch (Exception e) {
            try {
                act.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"));
            } catch (Exception e1) {
                Toast.makeText(act, act.getString(R.string.perm_23), 1).show();
            }
        }
    }

    /**
     * Granted if AlarmManager reports exact alarms as schedulable or USE_EXACT_ALARM is held. A
     * missing service, or any throwable from canScheduleExactAlarms, counts as not schedulable,
     * and 0 is PackageManager.PERMISSION_GRANTED.
     */
    public final boolean exactAlarmOk(Activity act) {
        Object service = act.getSystemService("alarm");
        AlarmManager manager;
        if (service instanceof AlarmManager) {
            manager = (AlarmManager) service;
        } else {
            manager = null;
        }

        boolean canSchedule;
        try {
            canSchedule = (manager != null) && manager.canScheduleExactAlarms();
        } catch (Throwable e) {
            canSchedule = false;
        }

        return canSchedule || act.checkSelfPermission(
                "android.permission.USE_EXACT_ALARM"
        ) == 0;
    }

    /**
     * The generic action is tried only when the package-scoped request throws, and app details
     * only when both throw.
     */
    public final void openExactAlarm(Activity act) {
        boolean requestFailed = false;
        try {
            Intent request = (new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + act.getPackageName())));
            act.startActivity(request);
        } catch (Throwable e) {
            requestFailed = true;
        }

        if (requestFailed) {
            boolean failed = false;
            try {
                act.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
            } catch (Throwable e) {
                failed = true;
            }

            if (failed) {
                this.openAppDetail(act);
            }
        }
    }

    public final void openAllFiles(Activity act) {
        try {
            act.startActivity(
                new Intent(
                    "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                    Uri.parse("package:" + act.getPackageName())
                )
            );
        } catch (Exception e) {
            try {
                act.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
            } catch (Exception e1) {
                Toast.makeText(act, act.getString(R.string.perm_22), 1).show();
            }
        }
    }

    public final void openOverlay(Activity act) {
        try {
            act.startActivity(
                    new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + act.getPackageName()))
            );
        } catch (Exception e) {
            try {
                act.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
            } catch (Exception e1) {
                Toast.makeText(act, act.getString(R.string.perm_21), 1).show();
            }
        }
    }

    public final void openPopup(Activity act) {
        Toast.makeText(act, act.getString(R.string.perm_46), 1).show();
        this.openNotifSettings(act);
    }

    public final void rootHint(Activity act) {
        Toast.makeText(act, act.getString(R.string.perm_27), 1).show();
    }

    /**
     * A missing PowerManager, or any throwable from the query, returns false, which openBattery
     * reads as not exempt.
     */
    public final boolean batteryOk(Activity act) {
        Object service = act.getSystemService("power");
        PowerManager manager;
        if (service instanceof PowerManager) {
            manager = (PowerManager) service;
        } else {
            manager = null;
        }

        if (manager == null) {
            return false;
        } else {
            boolean ignoring;
            try {
                ignoring = manager.isIgnoringBatteryOptimizations(act.getPackageName());
            } catch (Throwable e) {
                ignoring = false;
            }

            return ignoring;
        }
    }

    /**
     * Build.MANUFACTURER is lowercased with Locale.ROOT so the substring test does not depend on
     * the device locale; any of the three substrings makes it true.
     */
    public final boolean isOplus() {
        String manufacturer = Build.MANUFACTURER;
        manufacturer = manufacturer.toLowerCase(Locale.ROOT);
        return (StringsKt.contains(manufacturer, "oppo", false) || StringsKt.contains(manufacturer, "oneplus", false) || StringsKt.contains(manufacturer, "realme", false));
    }

    static {
        INSTANCE = new PermActions();
    }
}
