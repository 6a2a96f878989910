/*
 * An immutable pair. SegmentStreamApplier compares only stableKey between passes, so two segments
 * at the same position with equal keys count as unchanged even if their payloads differ.
 */
package io.github.dalvatro.nyral.render;

import kotlin.jvm.internal.Intrinsics;

/** 渲染通用包装：stableKey 用于增量对齐；payload 是渲染器私有的段类型
 *  （Markdown 渲染器里是 MarkdownSegment）——拼装层只用 stableKey，不懂 payload。 */
public final class RenderSegment {
    private final String stableKey;
    private final Object payload;

    public RenderSegment(String stableKey, Object payload) {
        Intrinsics.checkNotNullParameter(stableKey, "stableKey");
        Intrinsics.checkNotNullParameter(payload, "payload");
        this.stableKey = stableKey;
        this.payload = payload;
    }

    public String getStableKey() {
        return stableKey;
    }

    public Object getPayload() {
        return payload;
    }
}
