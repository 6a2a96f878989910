/*
 * Handles clicks in the main search dialog by forwarding eight captured references plus the
 * clicked view to one of two search handlers. The branch is not passed in. It is fixed by which
 * constructor is used, and the two overloads are told apart by the types of their first and last
 * parameters. Both handlers receive the same arguments in the same order.
 */
package io.github.dalvatro.nyral;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class MainSearchClickListener implements View.OnClickListener {

    public final int caseIndex;
    public final kotlin.jvm.internal.Ref.IntRef session;
    public final TextView label;
    public final MainActivity activity;
    public final kotlin.jvm.internal.Ref.ObjectRef policy;
    public final List items;
    public final String text;
    public final Dialog dialog;
    public final kotlin.jvm.internal.Ref.BooleanRef state;

    /**
     * Session-first overload; sets caseIndex 0, so clicks go to onSearchItemClick.
     */
    public MainSearchClickListener(kotlin.jvm.internal.Ref.IntRef session, TextView label, MainActivity activity, kotlin.jvm.internal.Ref.ObjectRef policy, List items, String text, Dialog dialog, kotlin.jvm.internal.Ref.BooleanRef state) {
        this.caseIndex = 0;
        this.session = session;
        this.label = label;
        this.activity = activity;
        this.policy = policy;
        this.items = items;
        this.text = text;
        this.dialog = dialog;
        this.state = state;
    }

    /**
     * State-first overload; sets caseIndex 1, so clicks go to onSearchEntryClick. Swapping the
     * first and last arguments selects the other overload and so the other handler.
     */
    public MainSearchClickListener(kotlin.jvm.internal.Ref.BooleanRef state, TextView label, MainActivity activity, kotlin.jvm.internal.Ref.ObjectRef policy, List items, String text, Dialog dialog, kotlin.jvm.internal.Ref.IntRef session) {
        this.caseIndex = 1;
        this.state = state;
        this.label = label;
        this.activity = activity;
        this.policy = policy;
        this.items = items;
        this.text = text;
        this.dialog = dialog;
        this.session = session;
    }

    @Override
    public final void onClick(View v) {
        // Both branches pass the arguments in the order state, label, activity, policy, items,
        // text, dialog, session, view, whatever order the constructor took them in.
        switch (caseIndex) {
            case 0: {
                final TextView l = label;
                final MainActivity a = activity;
                final kotlin.jvm.internal.Ref.ObjectRef pol = policy;
                final List it = items;
                final String txt = text;
                final Dialog dlg = dialog;
                final kotlin.jvm.internal.Ref.BooleanRef s = state;
                MainUiSearchKt.onSearchItemClick(s, l, a, pol, it, txt, dlg, session, v);
                return;
            }
            default: {
                final TextView l = label;
                final MainActivity a = activity;
                final kotlin.jvm.internal.Ref.ObjectRef pol = policy;
                final List it = items;
                final String txt = text;
                final Dialog dlg = dialog;
                final kotlin.jvm.internal.Ref.IntRef s = session;
                MainUiSearchKt.onSearchEntryClick(state, l, a, pol, it, txt, dlg, s, v);
                return;
            }
        }
    }
}
