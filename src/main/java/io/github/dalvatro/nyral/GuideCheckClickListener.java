/*
 * Handles the agree and finish clicks of the first guide step. The shared boolean array, the
 * activity and the view go to onAgreeClick for caseIndex 0 and to onFinishClick otherwise.
 */
package io.github.dalvatro.nyral;

import android.view.View;

public final class GuideCheckClickListener implements View.OnClickListener {

    public final int caseIndex;
    /**
     * The array is held by reference, so listeners built from the same array see each other's
     * writes to it.
     */
    public final boolean[] flags;
    public final GuideActivity activity;

    public GuideCheckClickListener(boolean[] flags, GuideActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.flags = flags;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (caseIndex) {
            case 0: {
                final boolean[] f = flags;
                final GuideActivity a = activity;
                GuideStep0Kt.onAgreeClick(f, a, v);
                return;
            }
            default: {
                final boolean[] f = flags;
                final GuideActivity a = activity;
                GuideStep0Kt.onFinishClick(f, a, v);
                return;
            }
        }
    }
}
