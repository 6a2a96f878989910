/*
 * Shares one click listener between two controls of the user profile screen. caseIndex 0 routes
 * the click to onSaveClick and every other value routes it to onAvatarCardClick; each handler
 * receives the activity and the clicked view.
 */
package io.github.dalvatro.nyral;

import android.view.View;

public final class UserProfileClickListener implements View.OnClickListener {

    public final int caseIndex;
    public final UserProfileActivity activity;

    public UserProfileClickListener(UserProfileActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final int cs = caseIndex;
        final UserProfileActivity a = activity;
        switch (cs) {
            case 0:
                UserProfileActivity.onSaveClick(a, v);
                break;
            default:
                UserProfileActivity.onAvatarCardClick(a, v);
                break;
        }
    }
}
