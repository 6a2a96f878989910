/*
 * Keeps a LinearLayout's children in step with the segments of text that changes between calls.
 * Child j of the container always shows segs entry j, and apply relies on this when it reuses
 * child j for new segment j. bind must come before apply has any effect, and release drops the
 * container together with the cached segments.
 */
package io.github.dalvatro.nyral.render;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** 段流式拼装：每次对全文切段 → 按 stableKey 与旧段对齐最长前缀 → 从首个不同处起
 *  就地更新或重建 View → 移除多余尾 View。对齐前缀的 View 不动。 */
public final class SegmentStreamApplier {
    private final MarkdownContentRenderer renderer;
    public SegmentStreamApplier(MarkdownContentRenderer renderer) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        this.renderer = renderer;
    }

    private final ArrayList<RenderSegment> segs = new ArrayList<>(); // 当前已渲染段（按位与 container 子 View 对齐）
    private final ArrayList<View> touched = new ArrayList<>(); // 本次 apply 更新或新建的段 View
    private LinearLayout container;

    /**
     * segs is not reset here, so the first apply on a new container assumes its children already
     * match the previous segments.
     */
    public void bind(LinearLayout c) {
        container = c;
    }

    /** 清引用与段缓存。 */
    public void release() {
        container = null;
        segs.clear();
        touched.clear();
    }

    public LinearLayout getContainer() {
        return container;
    }

    public void setContainer(LinearLayout linearLayout) {
        this.container = linearLayout;
    }

    /** 本次 apply() 更新或新建的段 View。 */
    public List<View> touchedViews() {
        return touched;
    }

    /** 对 fullText 切段，与旧段按 stableKey 对齐最长前缀，从首个不同处起逐段：
     *  能就地更新则更新，否则移除该处旧 View 并在该处插入新 View；最后移除多余的尾部 View。
     *  未绑定容器或段无变化时返回 false。 */
    public boolean apply(String fullText, boolean animate) {
        Intrinsics.checkNotNullParameter(fullText, "fullText");
        LinearLayout c = container;
        if (c == null) return false;
        // Cleared only after the container check, so an apply without a container leaves the
        // previous list as it was.
        touched.clear();
        List<RenderSegment> next = renderer.segments(fullText);

        int i = 0; // 首个与旧段不一致的位置
        // For example, old keys a,b,c and new keys a,b,d,e give i = 2, so only children 2 and 3
        // are updated or rebuilt.
        int limit = Math.min(segs.size(), next.size());
        while (i < limit) {
            if (!Intrinsics.areEqual(segs.get(i).getStableKey(), next.get(i).getStableKey())) break;
            i++;
        }
        // Returns false only when every old key matched and the count is unchanged. A shorter new
        // list continues so the tail removal runs: old a,b,c and new a,b remove child 2.
        if (i == segs.size()) {
            if (next.size() == segs.size()) return false; // 段无变化
        }
        Context ctx = c.getContext();
        int n = next.size();
        for (int j = i; j < n; j++) {
            RenderSegment s = next.get(j);
            // If the view at j cannot be updated it is removed, and the new view is inserted at
            // that same index, so later children keep their positions for later iterations.
            View existing = (j < c.getChildCount()) ? c.getChildAt(j) : null;
            boolean updated = false;
            if (existing != null) {
                // ① 就地更新
                Context uctx = ctx;
                Intrinsics.checkNotNull(uctx);
                if (renderer.updateSegmentView(uctx, existing, s, fullText, animate)) {
                    // Copied right away, because the renderer clears its list at the start of its
                    // next update.
                    touched.addAll(renderer.getLastTouched());
                    updated = true;
                }
                if (!updated) c.removeViewAt(j); // 就地更新失败 → 仅移该处旧 View
            }
            if (updated) continue;
            // ② 在该处插入新 View
            Context rctx = ctx;
            Intrinsics.checkNotNull(rctx);
            View created = renderer.renderSegment(rctx, s, fullText, animate);
            c.addView(created, j);
            touched.add(created);
        }
        // Removes children left over from a longer previous pass, starting from the end.
        while (c.getChildCount() > next.size()) { // ③ 移除多余尾 View
            c.removeViewAt(c.getChildCount() - 1);
        }
        // segs is replaced only after the children are rewritten, which keeps the two aligned by
        // index for the next apply.
        segs.clear();
        segs.addAll(next);
        return true;
    }
}
