/*
 * Handles clicks for one trashed knowledge base entry. It forwards the activity, the entry and the
 * clicked view to the open handler for kind 0, restore for kind 1, or purge for any other kind.
 */
package io.github.dalvatro.nyral;

import android.view.View;

/** Click listener for a trashed knowledge entry, dispatching to one of three handlers. */
public final class TrashClickListener implements View.OnClickListener {
    public final KnowledgeTrashActivity activity;
    public final KnowledgeBaseDb.Entry entry;
    public final int kind;

    public TrashClickListener(KnowledgeTrashActivity activity, KnowledgeBaseDb.Entry entry, int kind) {
        this.activity = activity;
        this.entry = entry;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                KnowledgeTrashActivity.openEntryClick(activity, entry, view);
                break;
            case 1:
                KnowledgeTrashActivity.restoreClick(activity, entry, view);
                break;
            // purgeClick is the default branch, so any kind other than 0 or 1, not only 2, reaches
            // it.
            default:
                KnowledgeTrashActivity.purgeClick(activity, entry, view);
                break;
        }
    }
}
