/*
 * Captures an activity and an integer id. On click it casts the activity to the screen type that
 * kind names and passes it, with the id and the clicked view, to that screen's handler.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.view.View;

/** Click listener over an activity and an int, dispatching to one of several handlers. */
public final class ActivityClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int id;
    public final int kind;

    /**
     * The activity must be the subclass that kind's branch casts to, for example a
     * ChatBackgroundActivity for kind 0, or the click throws ClassCastException.
     */
    public ActivityClickListener(Activity activity, int id, int kind) {
        this.activity = activity;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ChatBgUiKt.onBackgroundOptionClick((ChatBackgroundActivity) activity, id, view);
                break;
            case 1:
                GuidePermsKt.onGroupHeaderClicked((GuideActivity) activity, id, view);
                break;
            case 2:
                McpConfigActivity.onServerItemClick((McpConfigActivity) activity, id, view);
                break;
            case 3:
                SshConfigListKt.onConfigClick((SshConfigActivity) activity, id, view);
                break;
            // Any kind other than 0 to 3, negatives included, lands on the timer preset handler
            // and needs a TimerTaskEditActivity.
            default:
                TimerTaskEditActivity.onTimePresetClick((TimerTaskEditActivity) activity, id, view);
                break;
        }
    }
}
