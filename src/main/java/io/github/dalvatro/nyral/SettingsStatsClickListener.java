/*
 * Handles two statistics buttons on the settings screen with one class. It captures three labels,
 * two stats objects, the activity and a state object, and forwards all seven plus the clicked view
 * to onStatsResetClick for caseIndex 0 or to onStatsRefreshClick otherwise. Both handlers receive
 * identical argument lists, so two listeners built from the same values act on the same labels and
 * stats objects.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

public final class SettingsStatsClickListener implements View.OnClickListener {

    public final int caseIndex;
    public final Ref.BooleanRef state;
    public final SettingsActivity activity;
    public final TextView labelA;
    public final TextView labelB;
    public final TokenStore.Stats stats;
    public final TokenStore.AuxStats auxStats;
    public final TextView labelC;

    public SettingsStatsClickListener(Ref.BooleanRef state, SettingsActivity activity, TextView labelA, TextView labelB, TokenStore.Stats stats, TokenStore.AuxStats auxStats, TextView labelC, int caseIndex) {
        this.caseIndex = caseIndex;
        this.state = state;
        this.activity = activity;
        this.labelA = labelA;
        this.labelB = labelB;
        this.stats = stats;
        this.auxStats = auxStats;
        this.labelC = labelC;
    }

    @Override
    public final void onClick(View v) {
        // Both handlers take the arguments as state, activity, labelA, labelB, stats, auxStats,
        // labelC, view, with labelC after the stats objects; a change to either handler's
        // signature has to keep that sequence.
        switch (caseIndex) {
            case 0: {
                final TextView a = labelA;
                final TextView b = labelB;
                final TokenStore.Stats st = stats;
                final TokenStore.AuxStats ax = auxStats;
                final TextView c = labelC;
                SettingsDialogsKt.onStatsResetClick(state, activity, a, b, st, ax, c, v);
                return;
            }
            default: {
                final TextView a = labelA;
                final TextView b = labelB;
                final TokenStore.Stats st = stats;
                final TokenStore.AuxStats ax = auxStats;
                final TextView c = labelC;
                SettingsDialogsKt.onStatsRefreshClick(state, activity, a, b, st, ax, c, v);
                return;
            }
        }
    }
}
