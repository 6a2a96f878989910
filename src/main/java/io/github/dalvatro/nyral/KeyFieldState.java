/*
 * Mutable holder for one key field: its text content, file name, folded flag, optional toggle and
 * delete button views, and a suppress flag. Each property is exposed through a plain getter and
 * setter with no validation.
 */
package io.github.dalvatro.nyral;

import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class KeyFieldState {

    private String content;

    private String fileName;
    private boolean folded;

    private TextView toggleBtn;

    private TextView delBtn;
    private boolean suppress;

    public KeyFieldState(String content, String fileName, boolean folded, TextView toggleBtn, TextView delBtn, boolean suppress) {
        this.content = content;
        this.fileName = fileName;
        this.folded = folded;
        this.toggleBtn = toggleBtn;
        this.delBtn = delBtn;
        this.suppress = suppress;
    }

    /**
     * Bits of i pick defaults. Bit 8 nulls toggleBtn, bit 16 nulls delBtn, and bit 32 forces
     * suppress to false. For example, i = 24 drops both buttons and keeps z2.
     */
    public KeyFieldState(String str, String str2, boolean z, TextView textView, TextView textView2, boolean z2, int i, DefaultConstructorMarker marker) {
        this(str, str2, z, (i & 8) != 0 ? null : textView, (i & 16) != 0 ? null : textView2, (i & 32) != 0 ? false : z2);
    }

    public final String getContent() {
        return this.content;
    }

    public final TextView getDelBtn() {
        return this.delBtn;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final boolean getFolded() {
        return this.folded;
    }

    public final boolean getSuppress() {
        return this.suppress;
    }

    public final TextView getToggleBtn() {
        return this.toggleBtn;
    }

    public final void setContent(String str) {
        this.content = str;
    }

    public final void setDelBtn(TextView textView) {
        this.delBtn = textView;
    }

    public final void setFileName(String str) {
        this.fileName = str;
    }

    public final void setFolded(boolean z) {
        this.folded = z;
    }

    public final void setSuppress(boolean z) {
        this.suppress = z;
    }

    public final void setToggleBtn(TextView textView) {
        this.toggleBtn = textView;
    }
}
