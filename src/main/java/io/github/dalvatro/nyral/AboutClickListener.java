/*
 * Single click listener shared by the about screen's buttons. Each instance remembers an
 * AboutActivity and a kind, and onClick passes the activity and the clicked view to the static
 * AboutActivity method for that kind. One class serves ten buttons, so a button is wired by
 * choosing its kind at construction.
 */
package io.github.dalvatro.nyral;

import android.view.View;

/**
 * 关于页按钮点击监听：按 kind 转到 AboutActivity 对应的处理方法。
 */
public final class AboutClickListener implements View.OnClickListener {
    public final int kind;
    public final AboutActivity activity;

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                AboutActivity.showPrivacy(this.activity, v);
                return;
            case 1:
                AboutActivity.handleVersionTap(this.activity, v);
                return;
            case 2:
                AboutActivity.openUpdatePage(this.activity, v);
                return;
            case 3:
                AboutActivity.openWebsite(this.activity, v);
                return;
            case 4:
                AboutActivity.openGithub(this.activity, v);
                return;
            case 5:
                AboutActivity.openGitee(this.activity, v);
                return;
            case 6:
                AboutActivity.openQqChannel(this.activity, v);
                return;
            case 7:
                AboutActivity.openAboutLink(this.activity, v);
                return;
            case 8:
                AboutActivity.showFeedback(this.activity, v);
                return;
            // Kind 9 and any larger or negative value land here, so an unassigned kind calls
            // showDisclaimer rather than failing.
            default:
                AboutActivity.showDisclaimer(this.activity, v);
                return;
        }
    }

    /**
     * The argument order is activity then kind.
     */
    public AboutClickListener(AboutActivity aboutActivity, int i) {
        this.kind = i;
        this.activity = aboutActivity;
    }
}
