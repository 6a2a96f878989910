/*
 * Caps how many objects may hold a player slot at once, using one process-wide set of holder
 * objects and a limit MAX that device sizing, low-memory downgrade or the setters can change at
 * runtime. Callers ask tryAcquire before creating a player and must call release with the same
 * object afterwards. A rejected caller is not queued, so it learns of freed slots only through the
 * optional release callback. INLINE_MAX is stored and adjusted here, but the gate itself counts
 * holders only against MAX.
 */
package io.github.dalvatro.nyral;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * ExoPlayer 并发门：按持有者对象计名额，全局同时持有数不超过 MAX。
 *
 * <p>超名额时 {@link #tryAcquire(Object)} 直接拒绝、不排队；持有者用完后须 {@link #release(Object)} 归还。
 */
public final class ExoGate {
    public static final ExoGate INSTANCE = new ExoGate();

    private ExoGate() {}

    private static volatile int MAX = 3;        // 全局并发上限
    private static volatile int INLINE_MAX = 2; // 内嵌播放上限

    public final int getMAX() {
        return MAX;
    }

    /**
     * Changing the limit never evicts current holders; if it drops below count(), further acquires
     * fail until enough releases bring the count under the new limit.
     */
    public final void setMAX(int i) {
        MAX = i;
    }

    public final int getINLINE_MAX() {
        return INLINE_MAX;
    }

    public final void setINLINE_MAX(int i) {
        INLINE_MAX = i;
    }

    /**
     * 按设备总内存定级 MAX/INLINE_MAX。
     */
    public final void initByDevice(Context ctx) {
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        // If the service is unavailable, mi keeps its default totalMem of 0, so gb is 0 and the
        // device falls into the lowest tier.
        Object service = ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager am = service instanceof ActivityManager ? (ActivityManager) service : null;
        if (am != null) am.getMemoryInfo(mi);
        // Bytes to GiB: for example, 6442450944 / 1073741824 = 6.0, which lands in the 4-8 tier
        // with inline 2 and global 3.
        float gb = mi.totalMem / 1073741824f;
        if (gb < 4f) {             // 低端 <4GB
            INLINE_MAX = 1; MAX = 2;
        } else if (gb < 8f) {      // 中端 4-8GB
            INLINE_MAX = 2; MAX = 3;
        } else {                   // 高端 ≥8GB
            INLINE_MAX = 4; MAX = 6;
        }
        Log.i("Nyral", "ExoGate按设备定级: 总内存=" + String.format("%.1f", gb)
                + "GB 内嵌上限=" + INLINE_MAX + " 全局上限=" + MAX);
    }

    /**
     * 低内存降级：level ≥ 10 时内嵌与全局上限各减一；只有内嵌仍 ≥ 1 且全局仍 ≥ 2 时才生效并记日志。
     */
    public final void downgrade(int level) {
        int inlineMax = level >= 10 ? INLINE_MAX - 1 : INLINE_MAX;
        int max = level >= 10 ? MAX - 1 : MAX;
        // Example: from inline 2 and global 3, level 15 gives 1 and 2, which is applied; a second
        // call would give 0 and 1 and is ignored, so the floor is 1 and 2. Levels below 10 leave
        // both values unchanged.
        if (inlineMax >= 1 && max >= 2) {
            INLINE_MAX = inlineMax;
            MAX = max;
            Log.w("Nyral", "ExoGate低内存降级: 内嵌=" + INLINE_MAX + " 全局=" + MAX + " (level=" + level + ")");
        }
    }

    // 当前持有名额的对象。
    private static final Set<Object> holders = Collections.synchronizedSet(new HashSet<>());

    // 归还名额后的通知回调（500ms 去抖）。
    private static volatile Function0<Unit> sOnGateReleased;

    public final Function0<Unit> getSOnGateReleased() {
        return sOnGateReleased;
    }

    public final void setSOnGateReleased(Function0<Unit> sOnGateReleased) {
        ExoGate.sOnGateReleased = sOnGateReleased;
    }

    private static volatile long lastReleaseNotify;

    /**
     * 尝试占一路 ExoPlayer。占得名额返回 true（调用方可创建 ExoPlayer）；满则 false。
     */
    public final boolean tryAcquire(Object holder) {
        boolean ok;
        // Locking on the synchronized set's own monitor also blocks its individual operations, so
        // no other thread can add or remove between the size check and the add.
        synchronized (holders) {   // check-and-add 原子
            // add returns false for a holder already in the set, so acquiring twice with the same
            // object is refused rather than taking a second slot.
            ok = holders.size() < MAX && holders.add(holder);
        }
        if (!ok) {                  // 拒绝时记录当前持有者清单（3s 内最多一次）
            long now = SystemClock.uptimeMillis();
            if (now - lastFullLog > 3000) {
                lastFullLog = now;
                List<Object> snap;
                synchronized (holders) { snap = new ArrayList<>(holders); }
                Log.w("Nyral", "ExoGate满" + MAX + "/" + MAX + " 拒绝持有者=" + describe(holder)
                        + " 当前持有者=" + snap.stream().map(this::describe).collect(Collectors.joining(", ")));
            }
        }
        return ok;
    }

    /**
     * Time of the last rejection log; tryAcquire reads and writes it to throttle the holder dump
     * to one every 3000ms.
     */
    private static volatile long lastFullLog;
    /** 持有者显示名：类名@identityHashCode 的十六进制。 */
    final String describe(Object h) { return h.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(h)); }
    public final int count() { return holders.size(); }

    /**
     * 归还该持有者名下的名额。
     * 幂等：未持有者再调仅记 WARN。
     */
    public final void release(Object holder) {
        if (!holders.remove(holder)) {
            android.util.Log.w("Nyral", "ExoGate重复归还(幂等忽略): " + describe(holder),
                    new Throwable("此处释放了未持有的名额——若频繁出现即泄漏/双还路径"));
            return;  // 没占到就不触发回调
        }
        // 通知名额可再开，去抖 500ms。
        long now = SystemClock.uptimeMillis();
        // The callback runs on the releasing thread. A release within 500ms of the last
        // notification gets no callback, so one callback can stand for several freed slots.
        if (now - lastReleaseNotify > 500) { lastReleaseNotify = now; Function0<Unit> r = sOnGateReleased; if (r != null) r.invoke(); }
    }
}
