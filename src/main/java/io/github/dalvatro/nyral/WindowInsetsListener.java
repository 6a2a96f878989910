/*
 * Applies window insets to a view by delegating to one of three handlers chosen by kind. Kind 0
 * goes to the artifact viewer, 1 to the guide, and anything else to UiWidgetsKt. The WindowInsets
 * that handler returns become the listener's result.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.view.WindowInsets;

/** Window insets listener dispatching to one of three handlers. */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public WindowInsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        switch (kind) {
            case 0:
                return ArtifactViewerActivity.Companion.applyInsetsPadding(view, insets);
            case 1:
                return GuideActivity.applyGuideInsets(view, insets);
            default:
                return UiWidgetsKt.applyPageInsets(view, insets);
        }
    }
}
