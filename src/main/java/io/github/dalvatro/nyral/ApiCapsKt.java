/*
 * Works out which capabilities ("text", "image", "video", "audio", "tool") a model has, and turns
 * capability and thinking-level keys into localized labels. apiConfigModelHasCap asks
 * apiConfigModelCapabilities, which looks up the provider through
 * ApiCurrentKt.apiConfigProviderById. It takes the first non-empty source in this order: the
 * provider's per-model map, the provider-wide set for non-preset providers, then the preset rules
 * in apiConfigPresetCapabilities. apiConfigGuessModelCaps is separate and uses only the model
 * name, with its own rule list. Every rule chain is checked top to bottom and the first match
 * wins, so the order of the checks is part of the result.
 */
package io.github.dalvatro.nyral;

import android.content.Context;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.Set;

public final class ApiCapsKt {
    /**
     * Fallback set for an unknown provider id and for preset providers that match no rule; callers
     * get a fresh read-only set each time.
     */
    public static final Set<String> apiConfigDefaultCaps() {
        return SetsKt.setOf("text", "tool");
    }

    /**
     * Unknown keys come back unchanged, so a capability without a string resource shows its raw
     * key instead of failing.
     */
    public static final String apiConfigCapLabel(Context ctx, String cap) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(cap, "cap");
        switch (cap) {
            case "text": {
                String label = ctx.getString(R.string.cap_text);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "audio": {
                String label = ctx.getString(R.string.cap_audio);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "video": {
                String label = ctx.getString(R.string.cap_video);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "tool": {
                String label = ctx.getString(R.string.cap_tool);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "image": {
                String label = ctx.getString(R.string.cap_image);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            default:
                return cap;
        }
    }

    /**
     * Maps a thinking-level key to its resource string the same way; any other key is returned as
     * given.
     */
    public static final String apiConfigThinkLabel(Context ctx, String key) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(key, "key");
        switch (key) {
            case "medium": {
                String label = ctx.getString(R.string.think_medium);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "on": {
                String label = ctx.getString(R.string.think_on);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "low": {
                String label = ctx.getString(R.string.think_low);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "off": {
                String label = ctx.getString(R.string.think_off);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "auto": {
                String label = ctx.getString(R.string.think_auto);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            case "high": {
                String label = ctx.getString(R.string.think_high);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            default:
                return key;
        }
    }

    /**
     * Lowercasing with Locale.ROOT makes every substring test case-insensitive and independent of
     * the device locale. Example: "Qwen2-VL-7B" becomes "qwen2-vl-7b", matches "-vl" and yields
     * text, image, video and tool before the broader "qwen" rule is reached.
     */
    public static final Set<String> apiConfigGuessModelCaps(String model) {
        Intrinsics.checkNotNullParameter(model, "model");
        String m = model.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(m, "toLowerCase(...)");
        if (StringsKt.contains(m, "mimo", false) || StringsKt.contains(m, "omni", false)) {
            return SetsKt.setOf("text", "image", "video", "audio", "tool");
        }
        if (StringsKt.contains(m, "cogview", false) || StringsKt.contains(m, "glm-image", false)) {
            return SetsKt.setOf("text", "image", "tool");
        }
        if (StringsKt.contains(m, "vision", false) || StringsKt.contains(m, "-vl", false) || StringsKt.contains(m, "_vl", false)) {
            return SetsKt.setOf("text", "image", "video", "tool");
        }
        if (StringsKt.contains(m, "audio", false) || StringsKt.contains(m, "voice", false) || StringsKt.contains(m, "speech", false)) {
            return SetsKt.setOf("text", "audio", "tool");
        }
        // Needs both "deepseek" and "flash", so it has to come before the plain "deepseek" rule
        // below. "deepseek-flash" gets image, while "deepseek-chat" falls through to text and
        // tool.
        if (StringsKt.contains(m, "deepseek", false) && StringsKt.contains(m, "flash", false)) {
            return SetsKt.setOf("text", "image", "tool");
        }
        if (StringsKt.contains(m, "deepseek", false) || StringsKt.contains(m, "gpt", false) || StringsKt.contains(m, "qwen", false) || StringsKt.contains(m, "glm", false) || StringsKt.contains(m, "llama", false) || StringsKt.contains(m, "gemini", false) || StringsKt.contains(m, "claude", false) || StringsKt.contains(m, "doubao", false) || StringsKt.contains(m, "kimi", false) || StringsKt.contains(m, "moonshot", false) || StringsKt.contains(m, "spark", false) || StringsKt.contains(m, "ernie", false)) {
            return SetsKt.setOf("text", "tool");
        }
        // A name that matches no rule gets text only, without tool, which is narrower than
        // apiConfigDefaultCaps.
        return SetsKt.setOf("text");
    }

    /**
     * Combines the provider id with the lowercased model name. Example: provider "deepseek" with
     * "deepseek-chat" gives text and tool. Any provider with "glm-4" gives text and tool through
     * the "glm" check.
     */
    public static final Set<String> apiConfigPresetCapabilities(ApiConfig.Provider p, String model) {
        Intrinsics.checkNotNullParameter(p, "p");
        Intrinsics.checkNotNullParameter(model, "model");
        String m = model.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(m, "toLowerCase(...)");
        // Either the provider id or the model name can select the full five-capability set.
        if (Intrinsics.areEqual(p.getId(), "mimo") || StringsKt.contains(m, "mimo", false)) {
            return SetsKt.setOf("text", "image", "video", "audio", "tool");
        }
        if (Intrinsics.areEqual(p.getId(), "deepseek") && (StringsKt.contains(m, "vision", false) || StringsKt.contains(m, "flash", false))) {
            return SetsKt.setOf("text", "image", "tool");
        }
        if (Intrinsics.areEqual(p.getId(), "deepseek")) {
            return SetsKt.setOf("text", "tool");
        }
        if (Intrinsics.areEqual(p.getId(), "zhipu") && (StringsKt.contains(m, "cogview", false) || StringsKt.contains(m, "glm-image", false))) {
            return SetsKt.setOf("text", "image", "tool");
        }
        if (Intrinsics.areEqual(p.getId(), "zhipu") || StringsKt.contains(m, "glm", false)) {
            return SetsKt.setOf("text", "tool");
        }
        // Reached only for providers other than mimo, deepseek and zhipu and for names without
        // "mimo" or "glm". Here "vl" matches anywhere in the name, not only after a dash.
        if (StringsKt.contains(m, "vl", false) || StringsKt.contains(m, "vision", false) || StringsKt.contains(m, "omni", false)) {
            return SetsKt.setOf("text", "image", "tool");
        }
        if (StringsKt.contains(m, "audio", false)) {
            return SetsKt.setOf("text", "audio", "tool");
        }
        // Unlike the name-only guess, an unmatched preset model defaults to text plus tool.
        return apiConfigDefaultCaps();
    }

    /**
     * An unknown provider id gives the default caps. A per-model entry wins only if it is
     * non-empty, so an empty set counts as not configured.
     */
    public static final Set<String> apiConfigModelCapabilities(String id, String model) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(model, "model");
        ApiConfig.Provider provider = ApiCurrentKt.apiConfigProviderById(id);
        if (provider == null) {
            return apiConfigDefaultCaps();
        }
        Set<String> configured = provider.getModelCaps().get(model);
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        // Providers that are not presets never use the name heuristics: they get their own
        // capability set, or text alone if that set is empty.
        if (!provider.isPreset()) {
            if (!provider.getCapabilities().isEmpty()) {
                return provider.getCapabilities();
            }
            return SetsKt.setOf("text");
        }
        return apiConfigPresetCapabilities(provider, model);
    }

    public static final boolean apiConfigModelHasCap(String id, String model, String cap) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(cap, "cap");
        // Resolves the full set again on every call; nothing is cached.
        return apiConfigModelCapabilities(id, model).contains(cap);
    }
}
