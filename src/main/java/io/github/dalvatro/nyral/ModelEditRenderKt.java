/*
 * Builds the chip-based parts of the model edit screen from state held on a ModelEditActivity, and
 * turns the chosen auth type into request headers. Every render method clears its container and
 * rebuilds it from the activity's fields. Each click handler changes those fields and then calls
 * the same render method again, so the views never hold state of their own. Capabilities are
 * locked by the same test everywhere: the provider is not new and ApiConfig reports it as preset.
 */
package io.github.dalvatro.nyral;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ModelEditRenderKt {

    /**
     * Draws one bordered row per selected model, holding its name, a strip of five capability
     * chips and a delete icon; with no models, only a hint text is shown.
     */
    public static void renderSelectedModels(ModelEditActivity s) {
        s.getModelsContainer$app_release().removeAllViews();
        if (s.getSelectedModels$app_release().isEmpty()) {
            TextView tv = new TextView(s);
            tv.setText(s.getString(R.string.hint_no_submodel));
            tv.setTextSize(12f);
            tv.setTextColor(Ui.INSTANCE.getSUB());
            tv.setPadding(s.dp$app_release(2), s.dp$app_release(6), 0, s.dp$app_release(6));
            s.getModelsContainer$app_release().addView(tv);
            return;
        }
        String providerId = s.getProviderId$app_release();
        ApiConfig.Provider prov = providerId != null ? ApiConfig.INSTANCE.providerById(providerId) : null;
        // An existing preset provider's model capabilities come from ApiConfig and can't be toggled
        boolean lockedCaps = !s.isNew$app_release() && prov != null && prov.isPreset();
        for (final String m : s.getSelectedModels$app_release()) {
            LinearLayout row = new LinearLayout(s);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(UiWidgetsKt.roundedBorder(Ui.INSTANCE, Ui.INSTANCE.getDIVIDER(), 12, 1, s));
            row.setPadding(s.dp$app_release(12), s.dp$app_release(8), s.dp$app_release(4), s.dp$app_release(8));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = s.dp$app_release(8);
            row.setLayoutParams(rlp);

            LinearLayout nameCol = new LinearLayout(s);
            nameCol.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the name column take all the width left over after the
            // delete icon.
            nameCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView nameTv = new TextView(s);
            nameTv.setText(m);
            nameTv.setTextSize(13f);
            nameTv.setTextColor(Ui.INSTANCE.getTEXT());
            nameCol.addView(nameTv);

            LinearLayout iconRow = new LinearLayout(s);
            iconRow.setOrientation(LinearLayout.HORIZONTAL);
            iconRow.setPadding(s.dp$app_release(0), s.dp$app_release(4), s.dp$app_release(0), s.dp$app_release(0));
            Set<String> caps;
            // When editable, a missing entry is filled with a set built by SetsKt.mutableSetOf from {"text"}
            // and stored back, so later clicks and the activity work on the same set object. When
            // locked, caps come from ApiConfig and the map is never touched.
            if (!lockedCaps) {
                Map<String, Set<String>> capsByModel = s.getSelectedModelCaps$app_release();
                caps = capsByModel.get(m);
                if (caps == null) {
                    caps = (Set<String>) kotlin.collections.SetsKt.mutableSetOf(new String[]{"text"});
                    capsByModel.put(m, caps);
                }
            } else {
                String pid = s.getProviderId$app_release();
                caps = ApiConfig.INSTANCE.modelCapabilities(pid != null ? pid : "", m);
            }
            // There are always five chips in this fixed order, and a chip is highlighted when the
            // model's caps contain its key.
            for (final String cap : Arrays.asList("text", "image", "video", "audio", "tool")) {
                String capName = ApiConfig.INSTANCE.capLabel(s, cap);
                boolean on = caps.contains(cap);
                TextView chip = new TextView(s);
                chip.setText(capName);
                chip.setTextSize(11f);
                UiWidgetsKt.chip(Ui.INSTANCE, chip, on, s, 14);
                chip.setPadding(s.dp$app_release(8), s.dp$app_release(3), s.dp$app_release(8), s.dp$app_release(3));
                // The chip is clickable only when caps are unlocked and Intrinsics.areEqual(cap, "text") is
                // false.
                chip.setClickable(!lockedCaps && !Intrinsics.areEqual(cap, "text"));
                // The captured on/off state only has to hold until the next click, because every
                // click rebuilds the whole list with fresh listeners.
                final boolean onFinal = on;
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vv) {
                        // setOnClickListener makes a view clickable again, so this repeated test
                        // is what actually stops locked chips and the text chip from toggling.
                        if (lockedCaps || Intrinsics.areEqual(cap, "text")) return;
                        // Reads the map again instead of using the caps captured at render time,
                        // and recreates the default entry if it was removed in the meantime.
                        Map<String, Set<String>> capsByModel = s.getSelectedModelCaps$app_release();
                        Set<String> modelCaps = capsByModel.get(m);
                        if (modelCaps == null) {
                            modelCaps = (Set<String>) kotlin.collections.SetsKt.mutableSetOf(new String[]{"text"});
                            capsByModel.put(m, modelCaps);
                        }
                        if (onFinal) modelCaps.remove(cap);
                        else modelCaps.add(cap);
                        renderSelectedModels(s);
                    }
                });
                UiAnimKt.press(Ui.INSTANCE, chip);
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                clp.rightMargin = s.dp$app_release(6);
                iconRow.addView(chip, clp);
            }
            nameCol.addView(iconRow);
            row.addView(nameCol);

            ImageView del = new ImageView(s);
            del.setImageDrawable(UiLucideKt.lucideTrash(Ui.INSTANCE, s, Ui.INSTANCE.getDANGER(), 16));
            del.setPadding(s.dp$app_release(8), s.dp$app_release(4), s.dp$app_release(16), s.dp$app_release(4));
            // Removes the model from both the list and the caps map, so no stale caps remain if
            // the model is added again, then redraws. This runs after the loop has finished, so
            // the list is not changed during iteration.
            del.setOnClickListener(v -> {
                s.getSelectedModels$app_release().remove(m);
                s.getSelectedModelCaps$app_release().remove(m);
                renderSelectedModels(s);
            });
            UiAnimKt.press(Ui.INSTANCE, del);
            row.addView(del);

            s.getModelsContainer$app_release().addView(row);
        }
    }

    /**
     * Shows only a per-model hint unless the provider is preset-locked. In that case it lists,
     * read-only, the capabilities ApiConfig reports for the provider id (or the empty string when
     * it is null) and the model id taken from the input field.
     */
    public static void renderCapSelector(ModelEditActivity s) {
        s.getCapsContainer$app_release().removeAllViews();
        String providerId = s.getProviderId$app_release();
        ApiConfig.Provider prov = providerId != null ? ApiConfig.INSTANCE.providerById(providerId) : null;
        boolean presetLocked = !s.isNew$app_release() && prov != null && prov.isPreset();
        if (!presetLocked) {
            TextView tv = new TextView(s);
            tv.setText(s.getString(R.string.hint_caps_per_model));
            tv.setTextSize(12f);
            tv.setTextColor(Ui.INSTANCE.getSUB());
            tv.setPadding(s.dp$app_release(2), s.dp$app_release(2), s.dp$app_release(2), s.dp$app_release(2));
            s.getCapsContainer$app_release().addView(tv);
            return;
        }
        for (final String cap : (List<String>) CollectionsKt.toList(ApiConfig.INSTANCE.modelCapabilities(s.getProviderId$app_release() != null ? s.getProviderId$app_release() : "",
                StringsKt.trim(s.getModelInput$app_release().getText().toString()).toString()))) {
            String name = ApiConfig.INSTANCE.capLabel(s, cap);
            boolean on = s.getSelectedCaps$app_release().contains(cap);
            TextView chip = new TextView(s);
            chip.setText(name);
            chip.setTextSize(12f);
            UiWidgetsKt.chip(Ui.INSTANCE, chip, on, s, 16);
            chip.setPadding(s.dp$app_release(10), s.dp$app_release(5), s.dp$app_release(10), s.dp$app_release(5));
            // This is always false here, since the loop only runs when presetLocked is true.
            chip.setClickable(!presetLocked);
            final boolean final_locked = presetLocked;
            chip.setOnClickListener(v -> {
                if (final_locked || Intrinsics.areEqual(cap, "text")) return;
                Set<String> caps = s.getSelectedCaps$app_release();
                if (on) caps.remove(cap); else caps.add(cap);
                renderCapSelector(s);
            });
            UiAnimKt.press(Ui.INSTANCE, chip);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = s.dp$app_release(6);
            s.getCapsContainer$app_release().addView(chip, lp);
        }
    }

    /**
     * Shows the thinking-effort chips and highlights one of them; the chosen value is written back
     * only when a chip is clicked.
     */
    public static void renderEffortSelector(ModelEditActivity s) {
        s.getEffortContainer$app_release().removeAllViews();
        String providerId = s.getProviderId$app_release() != null ? s.getProviderId$app_release() : "";
        String mid = StringsKt.trim(s.getModelInput$app_release().getText().toString()).toString();
        // When the typed model id is empty, falls back to the value CollectionsKt.firstOrNull gives for the selected
        // models, or to the empty string.
        if (mid.length() == 0) {
            String first = (String) CollectionsKt.firstOrNull(s.getSelectedModels$app_release());
            mid = first != null ? first : "";
        }
        ApiConfig.Provider prov = s.getProviderId$app_release() != null ? ApiConfig.INSTANCE.providerById(s.getProviderId$app_release()) : null;
        // New or non-preset providers get the generic level keys, while an existing preset
        // provider gets the levels ApiConfig lists for that provider and model.
        List<String> keys = (s.isNew$app_release() || prov == null || !prov.isPreset())
                ? ApiConfig.INSTANCE.getTHINK_LEVEL_KEYS()
                : ApiConfig.INSTANCE.thinkingLevelsOf(providerId, mid);
        // No keys means "auto". Otherwise the stored effort is kept only when Intrinsics.areEqual(k, sel) holds
        // for some key k, and "auto" is shown if none does. This fallback only affects the display
        // and does not change selectedEffort.
        String selected = keys == null || keys.isEmpty() ? "auto" : null;
        if (selected == null) {
            String sel = s.getSelectedEffort$app_release();
            selected = null;
            for (String k : keys) {
                if (Intrinsics.areEqual(k, sel)) { selected = sel; break; }
            }
            if (selected == null) selected = "auto";
        }
        for (String k : keys) {
            boolean on = Intrinsics.areEqual(k, selected);
            TextView chip = new TextView(s);
            chip.setText(ApiConfig.INSTANCE.thinkLabel(chip.getContext(), k));
            chip.setTextSize(12f);
            UiWidgetsKt.chip(Ui.INSTANCE, chip, on, s, 16);
            chip.setPadding(s.dp$app_release(10), s.dp$app_release(5), s.dp$app_release(10), s.dp$app_release(5));
            chip.setClickable(true);
            // Stores the key and redraws, so the highlight moves to this chip.
            chip.setOnClickListener(v -> {
                s.setSelectedEffort$app_release(k);
                renderEffortSelector(s);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = s.dp$app_release(6);
            s.getEffortContainer$app_release().addView(chip, lp);
        }
    }

    /**
     * Offers three auth types. The stored key is what authHeaders reads later, and only the
     * "header" label is localized.
     */
    public static void renderAuthTypeSelector(ModelEditActivity s) {
        s.getAuthTypeContainer$app_release().removeAllViews();
        for (final kotlin.Pair t : Arrays.asList(
                new kotlin.Pair("bearer", "Bearer"),
                new kotlin.Pair("x-api-key", "x-api-key"),
                new kotlin.Pair("header", s.getString(R.string.auth_header_custom)))) {
            final String key = (String) t.getFirst();
            String label = (String) t.getSecond();
            boolean on = Intrinsics.areEqual(key, s.getSelectedAuthType$app_release());
            TextView chip = new TextView(s);
            chip.setText(label);
            chip.setTextSize(12f);
            UiWidgetsKt.chip(Ui.INSTANCE, chip, on, s, 16);
            chip.setPadding(s.dp$app_release(10), s.dp$app_release(5), s.dp$app_release(10), s.dp$app_release(5));
            chip.setClickable(true);
            chip.setOnClickListener(v -> {
                s.setSelectedAuthType$app_release(key);
                renderAuthTypeSelector(s);
            });
            UiAnimKt.press(Ui.INSTANCE, chip);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = s.dp$app_release(6);
            s.getAuthTypeContainer$app_release().addView(chip, lp);
        }
    }

    /**
     * Returns a one-entry header map for the selected auth type. "x-api-key" sends the key under
     * x-api-key, "header" sends it under the custom header name, and any other type, including
     * "bearer", sends Authorization with "Bearer " in front. For example, key "abc" gives
     * Authorization: Bearer abc.
     */
    public static Map<String, String> authHeaders(ModelEditActivity s, String key) {
        java.util.Map hdrs;
        String type = s.getSelectedAuthType$app_release();
        if (Intrinsics.areEqual(type, "x-api-key")) {
            hdrs = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("x-api-key", key));
        } else if (Intrinsics.areEqual(type, "header")) {
            String h = s.getSelectedAuthHeader$app_release();
            // Uses the custom header name unless StringsKt.isBlank(h) holds, in which case it falls back to
            // Authorization.
            String name = !StringsKt.isBlank(h) ? h : "Authorization";
            hdrs = kotlin.collections.MapsKt.mapOf(new kotlin.Pair(name, key));
        } else {
            hdrs = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("Authorization", "Bearer " + key));
        }
        return hdrs;
    }
}
