/*
 * Keeps the app's own playback state in static volatile fields: the row claimed most recently and
 * whether sound is playing. Each call to set pushes the new playing value to every callback
 * registered through observe.
 */
package io.github.dalvatro.nyral;

import java.util.concurrent.CopyOnWriteArraySet;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 自家 TTS 的播放状态内存镜像：当前占用的 row 和是否正在出声，
 * 状态变化时通知已注册的监听者。
 */
public final class VoiceState {
    public static final VoiceState INSTANCE = new VoiceState();
    private VoiceState() {}

    private static volatile long currentRowId = 0L;

    private static final CopyOnWriteArraySet<Function1<Boolean, Unit>> listeners = new CopyOnWriteArraySet<>();
    private static volatile boolean playing = false;

    /** 记下当前占用的 row，只接受正数。*/
    public final void claim(long rowId) {
        // Zero or negative ids are ignored, so claim can never reset the row to 0.
        if (rowId > 0) currentRowId = rowId;
    }

    /** 自家当前占用的 row，0 = 没占用 */
    public final long getCurrentRowId() { return currentRowId; }

    /** 自家正在出声 */
    public final boolean getPlaying() { return playing; }

    public final void observe(Function1<Boolean, Unit> l) { listeners.add(l); }

    public final void unobserve(Function1<Boolean, Unit> l) { listeners.remove(l); }

    /** 更新播放状态并通知所有监听者，监听者抛出的异常被忽略。 */
    public final void set(boolean p) {
        playing = p;
        // Every call notifies, even when the value has not changed, and the copy-on-write set lets
        // callbacks be added while this loop runs.
        for (Function1<Boolean, Unit> l : listeners) {
            try { l.invoke(p); } catch (Exception ig) {}
        }
    }
}
