/*
 * Decides whether a user message should be folded by laying it out off screen, and builds the
 * tappable card text shown in its place. isLongUserText passes the bubble's inner width to
 * longTextLines, and longTextCard's tap hands the full content to openRawText.
 */
package io.github.dalvatro.nyral;

import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Long text user messages. A user message over six lines is folded into a compact card that
 * opens the raw content (via [openRawText]) instead of filling the chat - the line count is
 * measured with a [StaticLayout].
 */
public final class MainActivityLongTextKt {
    private static final int LONG_TEXT_LINE_GAP_DP = 3;
    private static final float LONG_TEXT_LINE_MULT = 1.45f;
    private static final String BADGE_GAP = "  ";
    private static final String BADGE_SLOT = "\ufffc";
    private static final String LONG_TEXT_BADGE = "TXT";
    private static final float LONG_TEXT_SIZE_SP = 15.0f;

    /**
     * At density 3, a 1080px width becomes 984px before measuring, and seven or more lines count
     * as long.
     */
    public static final boolean isLongUserText(MainActivity activity, String content, int width) {
        // 16dp of horizontal padding on each side
        return longTextLines(activity, content, width - (activity.dp$app_release(16) * 2)) > 6;
    }

    public static final CharSequence longTextCard(final MainActivity activity, final String content) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("\ufffc");
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE. The badge span covers only the object replacement
        // character at index 0, so the gap and label appended next stay outside it.
        spannableStringBuilder.setSpan(new BadgeSpan(LONG_TEXT_BADGE, activity.getResources().getDisplayMetrics().density), 0, 1, 33);
        spannableStringBuilder.append(BADGE_GAP);
        spannableStringBuilder.append(activity.getString(R.string.ma_long_text_card, Integer.valueOf(content.length())));
        // The click span covers the whole card, so a tap anywhere opens the full content. Its draw
        // state drops the underline and uses the user-bubble text colour.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                MainActivityRawTextKt.openRawText(activity, content, "");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(activity.getBUBBLE_USER_TEXT$app_release());
            }
        }, 0, spannableStringBuilder.length(), 33);
        return spannableStringBuilder;
    }

    public static final int longTextLines(MainActivity activity, String content, int maxWidth) {
        // A width of zero or less, or empty content, gives 0 lines, which never counts as long.
        if (maxWidth <= 0 || content.length() == 0) {
            return 0;
        }
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(LONG_TEXT_SIZE_SP * activity.getResources().getDisplayMetrics().scaledDensity);
        // Measures with 15sp anti-aliased text, 3dp extra plus 1.45x line spacing, high-quality
        // breaking (1) and normal hyphenation (1). Each of these settings moves the wraps and so
        // changes the count compared with 6.
        return StaticLayout.Builder.obtain(content, 0, content.length(), textPaint, maxWidth).setLineSpacing(activity.dp$app_release(3), LONG_TEXT_LINE_MULT).setBreakStrategy(1).setHyphenationFrequency(1).build().getLineCount();
    }
}
