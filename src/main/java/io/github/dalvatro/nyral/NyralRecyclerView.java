/*
 * RecyclerView subclass that adds no behavior of its own; each constructor chains to the
 * three-argument superclass constructor.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public final class NyralRecyclerView extends RecyclerView {

    public NyralRecyclerView(Context context) {
        this(context, null, 0);
    }

    /**
     * The two-argument form is the one used when the view is inflated from XML.
     */
    public NyralRecyclerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }
    public NyralRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

}
