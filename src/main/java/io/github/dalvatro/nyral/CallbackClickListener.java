/*
 * Captures a single KeyEvent.Callback, which both activities and views implement. On click it
 * casts the target to the screen or widget that kind names and runs that type's handler: most
 * kinds pass the clicked view along, kinds 0, 1 and 4 call the screen's own action without it,
 * and kind 5 clicks the SwitchView itself.
 */
package io.github.dalvatro.nyral;

import android.view.KeyEvent;
import android.view.View;

/**
 * A click listener that forwards to one handler on a captured activity or view.
 */
public final class CallbackClickListener implements View.OnClickListener {
    /**
     * Typed as KeyEvent.Callback so that one field can hold either an Activity subclass or the
     * SwitchView used by kind 5.
     */
    public final KeyEvent.Callback target;
    public final int kind;

    public CallbackClickListener(KeyEvent.Callback target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Each kind fixes the type the target must have, for example an AvatarCropActivity for 6.
        // If construction paired them wrongly, the cast fails at click time. Every kind outside 0
        // to 10 opens TimerHealthActivity permissions.
        switch (kind) {
            case 0:
                KbMorePopupKt.toggleMorePopup((KnowledgeBaseActivity) target);
                break;
            case 1:
                ((KnowledgeEntryActivity) target).showHistory();
                break;
            case 2:
                ModelConfigActivity.onActionClick((ModelConfigActivity) target, view);
                break;
            case 3:
                ModelEditActivity.onConfirmClick((ModelEditActivity) target, view);
                break;
            case 4:
                ((UpdateActivity) target).refresh$app_release(true);
                break;
            case 5:
                // Kind 5 is the only branch whose target is a view rather than an activity.
                ((SwitchView) target).performClick();
                break;
            case 6:
                AvatarCropActivity.onConfirmCropClick((AvatarCropActivity) target, view);
                break;
            case 7:
                ChatBackgroundActivity.onPickImageClick((ChatBackgroundActivity) target, view);
                break;
            case 8:
                GenConfigActivity.onAddEntryClick((GenConfigActivity) target, view);
                break;
            case 9:
                SecurityCenterActivity.onSecurityItemClick((SecurityCenterActivity) target, view);
                break;
            case 10:
                SettingsActivity.onSettingsItemClick((SettingsActivity) target, view);
                break;
            default:
                TimerHealthActivity.openPermissions((TimerHealthActivity) target, view);
                break;
        }
    }
}
