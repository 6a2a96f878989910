/*
 * Turns raw error text into a short user-facing message. humanize trims the text, tests the
 * keyword rules in order and returns the first matching rule's string resource. Otherwise it shows
 * the raw text only if it is pass-through or short and plain, and falls back to a generic hint.
 * Whether raw text may be shown depends on the UI language and whether the text contains
 * characters in the CJK range; that decision, in exposeRaw, is also used by mark. hasDetail
 * separately decides whether the raw text says more than its humanized form.
 */
package io.github.dalvatro.nyral;

import android.content.Context;

import java.util.List;

import core.ErrorRule;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ErrorText {

    public static final ErrorText INSTANCE = new ErrorText();

    /**
     * In hasDetail, trimmed text longer than this many characters always counts as detailed.
     */
    private static final int DETAIL_TEXT_LIMIT = 24;
    /**
     * In isPlainShort, text longer than this is never shown raw through the plain path.
     */
    private static final int SHORT_TEXT_LIMIT = 40;
    /**
     * Text containing any of these hints skips the length, brace and URL checks; only exposeRaw
     * decides whether it is shown.
     */
    private static final List<String> PASS_THROUGH = CollectionsKt.listOf("未配置", "请先");

    /**
     * Order matters because the first match wins, and matching is plain substring search. For
     * example, "504 gateway timeout" hits the timeout rule before reaching the 502/503/504 rule.
     */
    private static final List<ErrorRule> RULES = CollectionsKt.listOf(
            new ErrorRule(CollectionsKt.listOf("api key", "unauthorized", "401"), Integer.valueOf(R.string.err_bad_key)),
            new ErrorRule(CollectionsKt.listOf("403", "forbidden"), Integer.valueOf(R.string.err_forbidden)),
            new ErrorRule(CollectionsKt.listOf("404", "not found"), Integer.valueOf(R.string.err_not_found)),
            new ErrorRule(CollectionsKt.listOf("429", "rate limit", "quota", "insufficient"), Integer.valueOf(R.string.err_rate_limit)),
            new ErrorRule(CollectionsKt.listOf("context length", "maximum context", "too many tokens", "context_length_exceeded"), Integer.valueOf(R.string.err_context_len)),
            new ErrorRule(CollectionsKt.listOf("超时", "timeout", "timed out"), Integer.valueOf(R.string.err_timeout)),
            new ErrorRule(CollectionsKt.listOf("unable to resolve host", "unknownhost", "connection refused", "failed to connect", "connect timed out"), Integer.valueOf(R.string.err_cannot_connect)),
            new ErrorRule(CollectionsKt.listOf("broken pipe", "connection reset", "unexpected end", "stream was closed", "网络连接中断"), Integer.valueOf(R.string.err_disconnected)),
            new ErrorRule(CollectionsKt.listOf("502", "503", "504"), Integer.valueOf(R.string.err_5xx)),
            new ErrorRule(CollectionsKt.listOf("500"), Integer.valueOf(R.string.err_500)),
            new ErrorRule(CollectionsKt.listOf("400"), Integer.valueOf(R.string.err_400))
    );

    private ErrorText() {
    }

    /**
     * Returns false for blank text or text equal to the humanized message. Otherwise it returns
     * true if the trimmed text is longer than 24 characters or contains "http", "{" or "error".
     * Example: "bad gateway" (11 characters, no markers) gives false.
     */
    public final boolean hasDetail(String raw, String human) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        Intrinsics.checkNotNullParameter(human, "human");
        String s = StringsKt.trim(raw).toString();
        if (s.length() == 0 || s.equals(human)) {
            return false;
        }
        return s.length() > DETAIL_TEXT_LIMIT
                || StringsKt.contains(s, "http", false)
                || StringsKt.contains(s, "{", false)
                || StringsKt.contains(s, "error", false);
    }

    public final String humanize(Context context, String raw) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(raw, "raw");
        String text = StringsKt.trim(raw).toString();
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");

        ErrorRule rule = null;
        for (ErrorRule candidate : RULES) {
            List hints = (List) candidate.keywords;
            boolean matched = false;
            if (hints != null && hints.isEmpty()) {
                matched = false;
            } else {
                for (Object hint : hints) {
                    // Each keyword is tried against both the lowercased and the trimmed original
                    // text, so ASCII keywords match mixed-case input and non-ASCII keywords match
                    // either form.
                    if (StringsKt.contains(lower, (String) hint, false) || StringsKt.contains(text, (String) hint, false)) {
                        matched = true;
                        break;
                    }
                }
            }
            if (matched) {
                rule = candidate;
                break;
            }
        }

        // Empty trimmed text yields the empty-input hint, regardless of the rule scan above.
        if (text.length() == 0) {
            String string = context.getString(R.string.err_empty_hint);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        }

        if (rule != null) {
            String string = context.getString(((Number) rule.messageRes).intValue());
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        }

        List passThroughHints = PASS_THROUGH;
        boolean passThrough = false;
        if (passThroughHints == null || !passThroughHints.isEmpty()) {
            for (Object hint : passThroughHints) {
                if (StringsKt.contains(text, (String) hint, false)) {
                    passThrough = true;
                    break;
                }
            }
        }
        // Pass-through text is returned as is when exposeRaw allows it; otherwise the generic hint
        // is returned.
        if (passThrough) {
            if (exposeRaw(context, text)) {
                return text;
            }
            String string = context.getString(R.string.err_generic_hint);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        }

        // Non-pass-through text must be at most 40 characters with no "{" or "http" to be shown.
        // For example, a 60-character message gets the generic hint.
        if (!isPlainShort(text)) {
            String string = context.getString(R.string.err_generic_hint);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        }

        if (exposeRaw(context, text)) {
            return text;
        }
        String string = context.getString(R.string.err_generic_hint);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    /**
     * When exposeRaw allows it, the reason is formatted into the interruption string. Otherwise a
     * fixed interruption string without the reason is returned.
     */
    public final String mark(Context context, String reason) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(reason, "reason");
        if (exposeRaw(context, reason)) {
            String string = context.getString(R.string.err_interrupted, reason);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        }
        String string = context.getString(R.string.err_interrupted_plain);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    /**
     * Raw text may be shown when the UI language is zh or when the text has no characters in the
     * checked range. So text containing such characters is hidden only from non-zh users.
     */
    private final boolean exposeRaw(Context context, String raw) {
        return isZh(context) || !hasCjk(raw);
    }

    private final boolean isZh(Context context) {
        // Only the first locale in the configuration's list is considered.
        return Intrinsics.areEqual(context.getResources().getConfiguration().getLocales().get(0).getLanguage(), "zh");
    }

    private final boolean isPlainShort(String raw) {
        return raw.length() <= SHORT_TEXT_LIMIT
                && !StringsKt.contains(raw, "{", false)
                && !StringsKt.contains(raw, "http", false);
    }

    private final boolean hasCjk(String raw) {
        for (int index = 0; index < raw.length(); index++) {
            char ch = raw.charAt(index);
            // The checked range runs from '一' up to, but not including, 40960. A single character
            // in that range is enough.
            if (ch >= '一' && ch < 40960) return true;
        }
        return false;
    }
}
