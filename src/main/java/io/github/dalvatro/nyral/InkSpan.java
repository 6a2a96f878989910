/*
 * A ForegroundColorSpan subclass, so paintInk can find its own spans by type and remove them.
 */
package io.github.dalvatro.nyral;

import android.text.style.ForegroundColorSpan;

/** 墨色渐显用的半透前景色 span。命名类以便按类型摘换。 */
final class InkSpan extends ForegroundColorSpan {
    public InkSpan(int color) { super(color); }
}
