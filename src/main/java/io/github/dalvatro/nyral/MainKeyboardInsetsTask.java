/*
 * Packs two unrelated deferred jobs into one Runnable that stores six untyped slots and casts them
 * back in run. The first constructor captures the main activity and several state objects for the
 * end of a keyboard-inset change and sets caseIndex 0. The second captures a string, a thumbnail
 * job, a cancel flag, a player and two views and sets caseIndex 1. The slots mean different things
 * in each case, so run must cast them in exactly the layout each constructor stored.
 */
package io.github.dalvatro.nyral;

import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainKeyboardInsetsTask implements Runnable {

    public final int caseIndex;
    public final Object arg0;
    public final Object arg1;
    public final Serializable arg2;
    public final Object arg4;
    public final Object arg5;
    public final Object arg3;

    /**
     * The parameters named arg4 and arg5 come before arg3 in this signature, so the field names do
     * not follow positional order here; the handler call then orders them as activity, arg1, arg2,
     * arg4, arg5, arg3.
     */
    public MainKeyboardInsetsTask(MainActivity arg0, kotlin.jvm.internal.Ref.IntRef arg1, kotlin.jvm.internal.Ref.IntRef arg2, kotlin.jvm.internal.Ref.BooleanRef arg4, kotlin.jvm.internal.Ref.ObjectRef arg5, kotlin.jvm.internal.Ref.IntRef arg3) {
        this.caseIndex = 0;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg4 = arg4;
        this.arg5 = arg5;
        this.arg3 = arg3;
    }

    /**
     * Stores its arguments in positional order into arg0 through arg5, unlike the first
     * constructor.
     */
    public MainKeyboardInsetsTask(String arg0, ThumbJob arg1, AtomicBoolean arg2, ExoPlayer arg3, ViewGroup arg4, SurfaceView arg5) {
        this.caseIndex = 1;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0: {
                final MainActivity a = (MainActivity) arg0;
                final kotlin.jvm.internal.Ref.IntRef s = (kotlin.jvm.internal.Ref.IntRef) arg1;
                final kotlin.jvm.internal.Ref.IntRef t = (kotlin.jvm.internal.Ref.IntRef) arg2;
                final kotlin.jvm.internal.Ref.BooleanRef st = (kotlin.jvm.internal.Ref.BooleanRef) arg4;
                final kotlin.jvm.internal.Ref.ObjectRef pol = (kotlin.jvm.internal.Ref.ObjectRef) arg5;
                final kotlin.jvm.internal.Ref.IntRef u = (kotlin.jvm.internal.Ref.IntRef) arg3;
                MainActivityKeyboardInsetsKt.applyEndImeState(a, s, t, st, pol, u);
                return;
            }
            default: {
                // Reached only through the second constructor, so these casts line up. The
                // AtomicBoolean is the same instance the task's creator holds, so a flag set there
                // is visible to runThumbJob.
                final String gen = (String) arg0;
                final ThumbJob job = (ThumbJob) arg1;
                final AtomicBoolean cancelled = (AtomicBoolean) arg2;
                final ExoPlayer player = (ExoPlayer) arg3;
                final ViewGroup bg = (ViewGroup) arg4;
                final SurfaceView surface = (SurfaceView) arg5;
                UiThumbBgKt.runThumbJob(gen, job, cancelled, player, bg, surface);
                return;
            }
        }
    }
}
