/*
 * Lets the assembly layer split text and build or refresh one View per segment without knowing the
 * payload types.
 */
package io.github.dalvatro.nyral.render;

import android.content.Context;
import android.view.View;

import java.util.List;

// 内容渲染契约：把一段文本拆成待渲染段、逐段创建/更新 View。
public interface ContentRenderer {
    List<RenderSegment> segments(String text);
    View renderSegment(Context context, RenderSegment seg, String fullText, boolean animate);
    /**
     * Returns false when the view cannot be reused, which makes the caller replace it.
     */
    boolean updateSegmentView(Context context, View view, RenderSegment seg, String fullText, boolean animate);
    boolean isHeavySegment(RenderSegment seg);
}
