/*
 * Holds page and state objects plus the image and text views of a PDF preview. On click it passes
 * all of them, with the clicked view, to the previous-page or next-page handler in
 * MediaPreviewPdfKt. Both constructors fill the same ten fields but take their arguments in a
 * different order. The constructor used also fixes kind: the first sets 0 for previous, the second
 * sets 1 for next. Both handlers receive the fields in one shared order, whichever constructor
 * built the listener.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/** The expression-lambdas in MediaPreviewPdf.kt as Java classes. */
public final class PdfPreviewClickListener implements View.OnClickListener {
    public final IntRef primaryPage;
    public final IntRef secondaryPage;
    public final ObjectRef primaryState;
    public final IntRef secondaryPageOther;
    public final ObjectRef secondaryState;
    public final int pageIndex;
    public final ImageView imageView;
    public final TextView titleView;
    public final TextView infoView;
    public final TextView statusView;
    public final int kind;

    /**
     * Parameters here run primaryPage, primaryState, secondaryPage, secondaryState, then
     * pageIndex, imageView, titleView, and only then secondaryPageOther. Calling the other
     * constructor with the same values in place compiles only if the types line up, and it
     * silently flips the page direction.
     */
    public PdfPreviewClickListener(IntRef primaryPage, ObjectRef primaryState, IntRef secondaryPage, ObjectRef secondaryState, int pageIndex, ImageView imageView, TextView titleView, IntRef secondaryPageOther, TextView infoView, TextView statusView) {
        this.primaryPage = primaryPage;
        this.primaryState = primaryState;
        this.secondaryPage = secondaryPage;
        this.secondaryState = secondaryState;
        this.pageIndex = pageIndex;
        this.imageView = imageView;
        this.titleView = titleView;
        this.secondaryPageOther = secondaryPageOther;
        this.infoView = infoView;
        this.statusView = statusView;
        this.kind = 0;
    }

    public PdfPreviewClickListener(IntRef primaryPage, IntRef secondaryPage, ObjectRef primaryState, IntRef secondaryPageOther, ObjectRef secondaryState, int pageIndex, ImageView imageView, TextView titleView, TextView infoView, TextView statusView) {
        this.primaryPage = primaryPage;
        this.secondaryPage = secondaryPage;
        this.primaryState = primaryState;
        this.secondaryPageOther = secondaryPageOther;
        this.secondaryState = secondaryState;
        this.pageIndex = pageIndex;
        this.imageView = imageView;
        this.titleView = titleView;
        this.infoView = infoView;
        this.statusView = statusView;
        this.kind = 1;
    }

    @Override
    public final void onClick(View view) {
        // Only kind 0 pages back. Kind 1, set by the second constructor, falls to the default
        // next-page call.
        switch (kind) {
            case 0:
                MediaPreviewPdfKt.onPreviousPageClick(primaryPage, secondaryPage, primaryState, secondaryPageOther, secondaryState, pageIndex, imageView, titleView, infoView, statusView, view);
                break;
            default:
                MediaPreviewPdfKt.onNextPageClick(primaryPage, secondaryPage, primaryState, secondaryPageOther, secondaryState, pageIndex, imageView, titleView, infoView, statusView, view);
                break;
        }
    }
}
