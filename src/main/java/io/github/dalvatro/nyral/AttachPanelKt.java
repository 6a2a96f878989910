package io.github.dalvatro.nyral;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class AttachPanelKt {
    /**
     * Hit test for the attachment preview: it is true only when the preview is visible and the
     * point lies within its on-screen bounds.
     */
    public static final boolean isTouchInsideAttachPreview(MainActivity mainActivity, float x, float y) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        View previewWrap = mainActivity.getAttachPreviewWrap$app_release();
        // An invisible or gone preview never counts as hit.
        if (previewWrap.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        previewWrap.getLocationOnScreen(location);
        int left = location[0];
        // Bounds are inclusive and in screen coordinates, so x and y must be raw screen positions.
        // Example: left 100 and width 50 accept x from 100 to 150.
        return x >= ((float) left) && x <= ((float) (previewWrap.getWidth() + left)) && y >= ((float) location[1]) && y <= ((float) (previewWrap.getHeight() + location[1]));
    }
}
