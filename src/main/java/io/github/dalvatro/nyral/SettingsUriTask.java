/*
 * Defers handling of a Uri for the settings screen. The activity and the Uri go to onUriPicked
 * when caseIndex is 0 and to onUriResult for any other index.
 */
package io.github.dalvatro.nyral;

import android.net.Uri;

public final class SettingsUriTask implements Runnable {

    public final int caseIndex;
    public final SettingsActivity activity;
    public final Uri uri;

    public SettingsUriTask(SettingsActivity activity, Uri uri, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        // The Uri is handed on exactly as captured, null included; nothing is checked here.
        switch (caseIndex) {
            case 0: {
                final SettingsActivity a = activity;
                final Uri u = uri;
                SettingsActivity.onUriPicked(a, u);
                return;
            }
            default: {
                final SettingsActivity a = activity;
                final Uri u = uri;
                SettingsActivity.onUriResult(a, u);
                return;
            }
        }
    }
}
