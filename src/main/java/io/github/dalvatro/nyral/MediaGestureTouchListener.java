/*
 * Feeds touch events to a captured GestureDetector through either the gallery or the PDF touch
 * handler and returns that handler's result as the consumed flag. caseIndex 0 selects the gallery
 * handler and any other value selects the PDF handler.
 */
package io.github.dalvatro.nyral;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class MediaGestureTouchListener implements View.OnTouchListener {

    public final int caseIndex;
    public final GestureDetector detector;

    public MediaGestureTouchListener(GestureDetector detector, int caseIndex) {
        this.caseIndex = caseIndex;
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        final int cs = caseIndex;
        final GestureDetector gd = detector;
        switch (cs) {
            case 0:
                return MediaPreviewGalleryKt.onGalleryTouch(gd, v, e);
            default:
                return MediaPreviewPdfKt.onPdfTouch(gd, v, e);
        }
    }
}
