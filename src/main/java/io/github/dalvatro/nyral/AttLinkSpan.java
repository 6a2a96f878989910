/*
 * Clickable span that carries a file string. A click hands the string to the opener function
 * registered on MdSpannable and does nothing if no opener is set. The span is drawn in
 * MdSpannable's link color without an underline.
 */
package io.github.dalvatro.nyral;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AttLinkSpan extends ClickableSpan {
    private final String file;

    public AttLinkSpan(String file) {
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
    }

    public final String getFile() {
        return this.file;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View widget) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        // The opener is read at click time, so registering or replacing it later still affects
        // spans that already exist.
        Function1 invoke = MdSpannable.INSTANCE.getAttLinkOpener();
        if (invoke != null) {
            invoke.invoke(this.file);
        }
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public void updateDrawState(TextPaint ds) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        ds.setUnderlineText(false);
        ds.setColor(MdSpannable.INSTANCE.getLinkColor());
    }
}
