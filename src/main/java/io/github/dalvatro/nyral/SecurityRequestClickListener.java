/*
 * Serves the allow, cancel and reject buttons for a pending security request. Each click passes
 * the main activity, the pending request and the view to one static handler in
 * MainActivitySecuritySheetKt.
 */
package io.github.dalvatro.nyral;

import android.view.View;

public final class SecurityRequestClickListener implements View.OnClickListener {

    public final int caseIndex;
    public final SecurityUi.PendingRequest request;
    public final MainActivity activity;

    public SecurityRequestClickListener(MainActivity activity, SecurityUi.PendingRequest request, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.request = request;
    }

    /**
     * The two-argument form always sets caseIndex 1, so it builds the cancel listener without
     * naming an index.
     */
    public SecurityRequestClickListener(MainActivity activity, SecurityUi.PendingRequest request) {
        this.caseIndex = 1;
        this.request = request;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Index 0 allows, 1 cancels, and 2 or any other value rejects; all three handlers get
        // their arguments in the order activity, request, view.
        switch (caseIndex) {
            case 0: {
                final MainActivity a = activity;
                final SecurityUi.PendingRequest req = request;
                MainActivitySecuritySheetKt.decideAllow(a, req, v);
                return;
            }
            case 1: {
                final SecurityUi.PendingRequest req = request;
                final MainActivity a = activity;
                MainActivitySecuritySheetKt.decideCancel(req, a, v);
                return;
            }
            default: {
                final MainActivity a = activity;
                final SecurityUi.PendingRequest req = request;
                MainActivitySecuritySheetKt.decideReject(a, req, v);
                return;
            }
        }
    }
}
