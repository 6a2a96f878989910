/*
 * Connects Markdown splitting to view building. segments() gets a Parser through parserDelegate
 * from MarkdownParserFactory and wraps each MarkdownSegment with its stable key. renderSegment
 * creates a text or table view for one segment, and updateSegmentView rewrites an existing one in
 * place. updateSegmentView also records in lastTouched the views it changed, which
 * SegmentStreamApplier copies after each update.
 */
package io.github.dalvatro.nyral.render;

import kotlin.text.StringsKt;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import io.noties.markwon.Markwon;

import java.util.ArrayList;
import java.util.List;

import org.commonmark.parser.Parser;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

/** Markwon 内容渲染：经 SegmentSplitter 把一段文本拆成 MarkdownSegment（文本/表格），
 *  并在已有 View 上增量更新。 */
public final class MarkdownContentRenderer implements ContentRenderer {
    private final Markwon markwon;
    /**
     * Not used here. It is passed unchanged to every text view, table view and TableFiller call.
     */
    private final Object renderLock;
    /**
     * Read through invoke() each time a text segment view is created, so a width change affects
     * only views built afterwards.
     */
    private final Function0 maxWidthPx;

    public MarkdownContentRenderer(Markwon markwon,
                                   Object renderLock,
                                   Function0 maxWidthPx) {
        this.markwon = markwon;
        this.renderLock = renderLock;
        this.maxWidthPx = maxWidthPx;
    }

    /** 最近一次 updateSegmentView 就地更新过的 View。 */
    private final ArrayList<View> lastTouched = new ArrayList<>();
    /**
     * Returns the live list rather than a copy. It is cleared at the start of every
     * updateSegmentView call, and renderSegment never adds to it.
     */
    public ArrayList<View> getLastTouched() {
        return lastTouched;
    }

    /**
     * One delegate serves every segments() call; getParser casts its value to Parser.
     */
    private final Lazy parserDelegate = LazyKt.lazy(MarkdownParserFactory.INSTANCE);
    private Parser getParser() {
        Object value = parserDelegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (Parser)value;
    }

    @Override
    public List<RenderSegment> segments(String text) {
        // The whole text is split again on each call. Nothing from earlier calls is reused.
        Iterable segments = SegmentSplitter.INSTANCE.split(getParser(), text);
        ArrayList<RenderSegment> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(segments, 10));
        for (MarkdownSegment segment : (Iterable<MarkdownSegment>)segments) {
            result.add(new RenderSegment(segment.getStableKey(), segment));
        }
        return result;
    }

    @Override
    public View renderSegment(Context context, RenderSegment seg, String fullText, boolean animate) {
        Object payload = seg.getPayload();
        if (payload instanceof MarkdownSegment.Text) {
            return TextSegmentView.INSTANCE.create(context,
                    markwon, renderLock,
                    StringsKt.trim(((MarkdownSegment.Text)payload).getText(), '\n'),
                    ((Number) maxWidthPx.invoke()).intValue(), animate);
        }
        if (payload instanceof MarkdownSegment.Table) {
            return TableSegmentView.INSTANCE.create(context, markwon, renderLock,
                    ((MarkdownSegment.Table)payload).getBlock(), fullText, animate);
        }
        // Unknown payload types throw here, whereas updateSegmentView returns false for them.
        throw new IllegalArgumentException(
                "未知分段类型: " + payload);
    }

    @Override
    public boolean updateSegmentView(Context context, View view,
                                     RenderSegment seg, String fullText, boolean animate) {
        // Cleared before any type check, so a false return leaves the list empty.
        lastTouched.clear();
        Object payload = seg.getPayload();
        if (payload instanceof MarkdownSegment.Text) {
            // A text payload on a non-TextView returns false, so the caller removes that view and
            // creates a new one.
            if (!(view instanceof TextView)) return false;
            TextSegmentView.INSTANCE.update((TextView)view,
                    markwon, renderLock,
                    StringsKt.trim(((MarkdownSegment.Text)payload).getText(), '\n'), animate);
            lastTouched.add(view);
            return true;
        }
        if (payload instanceof MarkdownSegment.Table) {
            // A table view is recognised by reference equality of its tag with TableSegmentView's
            // MARK object, not by its class.
            if (view.getTag() != TableSegmentView.INSTANCE.getMARK()) return false;
            // TableFiller receives lastTouched, so whatever it records there is what the applier
            // counts as touched for this segment.
            TableFiller.INSTANCE.fill(context, markwon, renderLock,
                    (HorizontalScrollView)view, ((MarkdownSegment.Table)payload).getBlock(),
                    fullText, lastTouched, animate);
            return true;
        }
        return false;
    }

    /** 表格段视为重段。 */
    @Override
    public boolean isHeavySegment(RenderSegment seg) {
        return seg.getPayload() instanceof MarkdownSegment.Table;
    }
}
