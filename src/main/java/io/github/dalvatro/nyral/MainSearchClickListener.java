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
    public final u0.m_2 session;
    public final TextView label;
    public final MainActivity activity;
    public final u0.o_2 policy;
    public final List items;
    public final String text;
    public final Dialog dialog;
    public final u0.k_2 state;

    /**
     * Session-first overload; sets caseIndex 0, so clicks go to onSearchItemClick.
     */
    public MainSearchClickListener(u0.m_2 session, TextView label, MainActivity activity, u0.o_2 policy, List items, String text, Dialog dialog, u0.k_2 state) {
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
    public MainSearchClickListener(u0.k_2 state, TextView label, MainActivity activity, u0.o_2 policy, List items, String text, Dialog dialog, u0.m_2 session) {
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
                final u0.o_2 pol = policy;
                final List it = items;
                final String txt = text;
                final Dialog dlg = dialog;
                final u0.k_2 s = state;
                MainUiSearchKt.onSearchItemClick(s, l, a, pol, it, txt, dlg, session, v);
                return;
            }
            default: {
                final TextView l = label;
                final MainActivity a = activity;
                final u0.o_2 pol = policy;
                final List it = items;
                final String txt = text;
                final Dialog dlg = dialog;
                final u0.m_2 s = session;
                MainUiSearchKt.onSearchEntryClick(state, l, a, pol, it, txt, dlg, s, v);
                return;
            }
        }
    }
}
