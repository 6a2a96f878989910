/*
 * Handles the edit and delete clicks of one memory row. It passes the activity, the Mem, the
 * LinearLayout and a captured Ref.ObjectRef value to MemoryListActivity's edit handler for kind 0, or its
 * delete handler otherwise. All of these are fixed at construction, so each row needs its own
 * listener carrying its own Mem.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Ref;

/** Click listener for a memory row, dispatching to one of two MemoryListActivity handlers. */
public final class MemoryClickListener implements View.OnClickListener {
    public final MemoryListActivity activity;
    public final MemoryDb.Mem memory;
    public final LinearLayout layout;
    public final Ref.ObjectRef callback;
    public final int kind;

    public MemoryClickListener(MemoryListActivity activity, MemoryDb.Mem memory, LinearLayout layout, Ref.ObjectRef callback, int kind) {
        this.activity = activity;
        this.memory = memory;
        this.layout = layout;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MemoryListActivity.onMemoryEditClick(activity, memory, layout, callback, view);
                break;
            default:
                MemoryListActivity.onMemoryDeleteClick(activity, memory, layout, callback, view);
                break;
        }
    }
}
