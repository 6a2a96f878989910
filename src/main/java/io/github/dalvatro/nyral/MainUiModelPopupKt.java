/*
 * Builds the floating model picker that opens above MainActivity's model button, and handles its
 * clicks. showModelList filters the providers and opens or closes the popup. rebuildModelList
 * builds a card with a thinking-effort chip row, one row per provider and, under the one expanded
 * provider, its model rows with capability chips; it then measures the card and shows it in a
 * PopupWindow. Effort and provider clicks change state and rebuild the card, while a model click
 * saves the choice and closes the popup. The activity's popup field and closing flag are the state
 * shared by these methods, so only one close animation runs at a time.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.internal.Ref;

public final class MainUiModelPopupKt {

    /**
     * Nothing opens when no provider passes the filter. A popup that is still in the activity
     * field is closed; otherwise the list is built with a new expansion holder.
     */
    public static final void showModelList(MainActivity mainActivity) {
        Iterable all = ApiConfig.INSTANCE.providers();
        Collection destination = new ArrayList();
        for (Object obj : all) {
            Object element = obj;
            // Local providers are always listed; remote ones only when a key is set
            if (Objects.equals(((ApiConfig.Provider) element).getType(), "local") || !kotlin.text.StringsKt.isBlank(((ApiConfig.Provider) element).getKey())) {
                destination.add(obj);
            }
        }
        List list = (List) destination;
        if (list.isEmpty()) {
            return;
        }
        PopupWindow popupWindow = mainActivity.getModelPopup$app_release();
        // The popup still counts as showing during its close animation, so a second tap calls
        // dismissModelPopup again, which its closing flag turns into a no-op.
        if (popupWindow != null && popupWindow.isShowing()) {
            dismissModelPopup(mainActivity);
        } else {
            rebuildModelList(mainActivity, list, new Ref.ObjectRef());
        }
    }

    /**
     * Builds the whole view tree from scratch on every call. expandedId.element holds the id of the
     * single expanded provider or null, and the holder is passed to the click handlers so that
     * state survives rebuilds. The views are built first. Then either a new popup is shown, or an
     * existing one is dismissed at once and the method recurses once, so that the second pass
     * takes the creation branch.
     */
    private static final void rebuildModelList(final MainActivity mainActivity, final List<ApiConfig.Provider> providers, final Ref.ObjectRef expandedId) {
        boolean found;
        LinearLayout wrap = new LinearLayout(mainActivity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(mainActivity.dp$app_release(8), mainActivity.dp$app_release(4), mainActivity.dp$app_release(8), mainActivity.dp$app_release(4));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Ui.INSTANCE.getBG());
        gradientDrawable.setCornerRadius(mainActivity.dp$app_release(16));
        gradientDrawable.setStroke(mainActivity.dp$app_release(1), Ui.INSTANCE.getSTROKE());
        wrap.setBackground(gradientDrawable);
        ApiConfig apiConfig = ApiConfig.INSTANCE;
        String curId = apiConfig.providerId();
        ApiConfig.Provider curProvider = apiConfig.providerById(curId);
        // Preset providers offer the levels of their currently selected model. A provider that is
        // not a preset, or no current provider at all, gets the global THINK_LEVEL_KEYS list.
        List<String> thinkLevels = (curProvider == null || !curProvider.isPreset()) ? ApiConfig.INSTANCE.getTHINK_LEVEL_KEYS() : apiConfig.thinkingLevelsOf(curId, apiConfig.currentModelOf(curId));
        String effortSel = apiConfig.thinkingEffortOf(curId);
        // A linear search for the stored effort among the offered levels; a null or empty list
        // leaves found false.
        if (thinkLevels == null || thinkLevels.isEmpty()) {
            found = false;
        } else {
            Iterator it = thinkLevels.iterator();
            found = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (Objects.equals((String) it.next(), effortSel)) {
                    found = true;
                    break;
                }
            }
        }
        // Fall back to "auto" when the stored effort is not offered for this model
        if (!found) {
            effortSel = "auto";
        }
        TextView tvThinkTitle = new TextView(mainActivity);
        CharSequence string = mainActivity.getString(R.string.mui_think_intensity);
        tvThinkTitle.setText(string);
        tvThinkTitle.setTextSize(11.0f);
        tvThinkTitle.setTextColor(Ui.INSTANCE.getSUB());
        tvThinkTitle.setPadding(mainActivity.dp$app_release(20), mainActivity.dp$app_release(8), mainActivity.dp$app_release(8), mainActivity.dp$app_release(2));
        wrap.addView(tvThinkTitle);
        LinearLayout linearLayout2 = new LinearLayout(mainActivity);
        LinearLayout thinkRow = linearLayout2;
        thinkRow.setOrientation(LinearLayout.HORIZONTAL);
        thinkRow.setGravity(Gravity.CENTER_VERTICAL);
        thinkRow.setPadding(mainActivity.dp$app_release(16), mainActivity.dp$app_release(2), mainActivity.dp$app_release(16), mainActivity.dp$app_release(8));
        // One chip per level, in list order. The selected chip has white text (-1 is 0xFFFFFFFF)
        // on PRIMARY; the others have PRIMARY text on PRIMARY_LIGHT. Example: levels [auto, low,
        // high] with a stored effort of medium highlight auto through the fallback above.
        for (String key : thinkLevels) {
            boolean isSel = Objects.equals(key, effortSel);
            TextView cell = new TextView(mainActivity);
            ApiConfig apiConfig2 = ApiConfig.INSTANCE;
            Context context = cell.getContext();
            cell.setText(apiConfig2.thinkLabel(context, key));
            cell.setTextSize(12.0f);
            cell.setAllCaps(false);
            cell.setPadding(mainActivity.dp$app_release(12), mainActivity.dp$app_release(4), mainActivity.dp$app_release(12), mainActivity.dp$app_release(4));
            cell.setTextColor(isSel ? -1 : Ui.INSTANCE.getPRIMARY());
            cell.setBackground(UiKitKt.rounded(mainActivity.dp$app_release(15), isSel ? Ui.INSTANCE.getPRIMARY() : Ui.INSTANCE.getPRIMARY_LIGHT()));
            LinearLayout thinkRow2 = linearLayout2;
            // -2 is WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = mainActivity.dp$app_release(8);
            cell.setLayoutParams(lp);
            // The effort is always saved for the current provider curId, never for whichever
            // provider happens to be expanded.
            cell.setOnClickListener(v -> onThinkEffortClicked(curId, key, mainActivity, providers, expandedId, v));
            thinkRow2.addView(cell);
        }
        wrap.addView(thinkRow);
        View divider = new View(mainActivity);
        divider.setBackgroundColor(Ui.INSTANCE.getINPUT_BG());
        // A rule 1 dp tall and MATCH_PARENT (-1) wide separates the effort row from the provider
        // rows.
        divider.setLayoutParams(new LinearLayout.LayoutParams(-1, mainActivity.dp$app_release(1)));
        wrap.addView(divider);
        for (final ApiConfig.Provider provider : providers) {
            final boolean isCur = Objects.equals(provider.getId(), curId);
            // sel is read for every provider, so rows that are not current still show their own
            // remembered model.
            final String sel = ApiConfig.INSTANCE.currentModelOf(provider.getId());
            final boolean empty = provider.getModels().isEmpty();
            final boolean expanded = Objects.equals(provider.getId(), expandedId.element);
            LinearLayout row = new LinearLayout(mainActivity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(mainActivity.dp$app_release(2), mainActivity.dp$app_release(2), mainActivity.dp$app_release(2), mainActivity.dp$app_release(2));
            // Tapping a row flips expansion: an expanded row collapses and any other row replaces
            // the stored id, so at most one provider is open.
            row.setOnClickListener(view2 -> onProviderRowClicked(expandedId, expanded, provider, mainActivity, providers, view2));
            TextView tvLabel = new TextView(mainActivity);
            SpannableStringBuilder sb = new SpannableStringBuilder(provider.getLabel());
            // For the current provider, two spaces and a dot are appended, and the span from
            // Ui.centerDot covers only the dot, from s to the new end; 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE. Example: a 6-character label gives s = 8 and a span over
            // [8, 9).
            if (isCur) {
                sb.append("  ");
                int s = sb.length();
                sb.append("●");
                Ui ui = Ui.INSTANCE;
                SpannableStringBuilder spannableStringBuilder = sb;
                spannableStringBuilder.setSpan(ui.centerDot(mainActivity, ui.getGREEN(), 6), s, sb.length(), 33);
            }
            tvLabel.setText(sb);
            tvLabel.setTextSize(14.0f);
            tvLabel.setAllCaps(false);
            tvLabel.setPadding(mainActivity.dp$app_release(20), mainActivity.dp$app_release(12), mainActivity.dp$app_release(8), mainActivity.dp$app_release(12));
            tvLabel.setTextColor(isCur ? Ui.INSTANCE.getPRIMARY() : Ui.INSTANCE.getTEXT());
            // Width 0 with weight 1 lets the label take all the space left after the model name
            // and the arrow.
            tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
            row.addView(tvLabel);
            TextView tvModel = new TextView(mainActivity);
            // A provider with no models shows neither a model name nor an arrow. Clicking it still
            // sets the expansion, but no model rows appear.
            String str = empty ? "" : sel;
            tvModel.setText(str);
            tvModel.setTextSize(11.0f);
            tvModel.setPadding(mainActivity.dp$app_release(4), mainActivity.dp$app_release(12), mainActivity.dp$app_release(2), mainActivity.dp$app_release(12));
            tvModel.setTextColor(Ui.INSTANCE.getSUB());
            row.addView(tvModel);
            final TextView tvArrow = new TextView(mainActivity);
            tvArrow.setText(!empty ? expanded ? "▾" : "›" : "");
            tvArrow.setTextSize(16.0f);
            tvArrow.setPadding(mainActivity.dp$app_release(8), mainActivity.dp$app_release(4), mainActivity.dp$app_release(12), mainActivity.dp$app_release(4));
            tvArrow.setTextColor(Ui.INSTANCE.getSUB());
            row.addView(tvArrow);
            wrap.addView(row);
            // Each model adds two views straight into the card under its provider row: the name
            // row and the capability row.
            if (expanded && !empty) {
                for (final String m : provider.getModels()) {
                    // A model is marked only when its provider is current and it equals that
                    // provider's selected model, so the same name under another provider stays
                    // plain.
                    final boolean mSel = isCur && Objects.equals(m, sel);
                    final Set<String> caps = ApiConfig.INSTANCE.modelCapabilities(provider.getId(), m);
                    LinearLayout modelRow = new LinearLayout(mainActivity);
                    modelRow.setOrientation(LinearLayout.HORIZONTAL);
                    modelRow.setGravity(Gravity.CENTER_VERTICAL);
                    modelRow.setPadding(mainActivity.dp$app_release(40), mainActivity.dp$app_release(8), mainActivity.dp$app_release(20), mainActivity.dp$app_release(2));
                    // Picking a model closes the popup rather than rebuilding it.
                    modelRow.setOnClickListener(v -> onModelChipClicked(provider, m, mainActivity, v));
                    TextView tvM = new TextView(mainActivity);
                    SpannableStringBuilder sb2 = new SpannableStringBuilder("· " + m);
                    if (mSel) {
                        sb2.append("  ");
                        int s2 = sb2.length();
                        sb2.append("●");
                        Ui ui2 = Ui.INSTANCE;
                        SpannableStringBuilder spannableStringBuilder2 = sb2;
                        spannableStringBuilder2.setSpan(ui2.centerDot(mainActivity, ui2.getGREEN(), 6), s2, sb2.length(), 33);
                    }
                    tvM.setText(sb2);
                    tvM.setTextSize(13.0f);
                    tvM.setAllCaps(false);
                    tvM.setTextColor(mSel ? Ui.INSTANCE.getPRIMARY() : Ui.INSTANCE.getTEXT());
                    tvM.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                    modelRow.addView(tvM);
                    wrap.addView(modelRow);
                    LinearLayout capRow = new LinearLayout(mainActivity);
                    capRow.setOrientation(LinearLayout.HORIZONTAL);
                    capRow.setPadding(mainActivity.dp$app_release(40), mainActivity.dp$app_release(2), mainActivity.dp$app_release(20), mainActivity.dp$app_release(8));
                    // Chips follow this fixed order whatever the order of caps. Capabilities
                    // outside these five are never shown, and a model with none of them gets an
                    // empty row.
                    for (String cap : (List<String>) kotlin.collections.CollectionsKt.listOf(new String[]{"text", "image", "video", "audio", "tool"})) {
                        if (caps.contains(cap)) {
                            String label = ApiConfig.INSTANCE.capLabel(mainActivity, cap);
                            TextView tvCap = new TextView(mainActivity);
                            tvCap.setText(label);
                            tvCap.setTextSize(11.0f);
                            tvCap.setAllCaps(false);
                            tvCap.setTextColor(Ui.INSTANCE.getTEXT());
                            tvCap.setBackground(UiKitKt.rounded(mainActivity.dp$app_release(10), Ui.INSTANCE.getINPUT_BG()));
                            tvCap.setPadding(mainActivity.dp$app_release(8), mainActivity.dp$app_release(2), mainActivity.dp$app_release(8), mainActivity.dp$app_release(2));
                            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
                            lp2.rightMargin = mainActivity.dp$app_release(4);
                            tvCap.setLayoutParams(lp2);
                            capRow.addView(tvCap);
                        }
                    }
                    wrap.addView(capRow);
                }
            }
        }
        ScrollView scrollView = new ScrollView(mainActivity);
        ScrollView wrapped = scrollView;
        wrapped.removeAllViews();
        wrapped.addView(wrap);
        wrapped.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wrapped.setClipToPadding(false);
        View root = mainActivity.getModelBtn$app_release().getRootView();
        int[] rootLoc = new int[2];
        root.getLocationOnScreen(rootLoc);
        int[] anchorLoc = new int[2];
        mainActivity.getModelBtn$app_release().getLocationOnScreen(anchorLoc);
        // The popup opens above the model button, so its height is limited by the space there
        int spaceAbove = (anchorLoc[1] - rootLoc[1]) - mainActivity.dp$app_release(8);
        // The height stays between 120 and 420 dp whatever the space. Example at density 1: a
        // button top 600 px below the root top gives spaceAbove 592 and maxH 420; at 100 px,
        // spaceAbove 92 is raised to 120.
        final int maxH = Math.max(mainActivity.dp$app_release(120), Math.min(mainActivity.dp$app_release(420), spaceAbove));
        final int maxW = root.getWidth() - mainActivity.dp$app_release(24);
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so the content sizes itself within maxW by
        // maxH. The popup is then created with exactly these clamped sizes.
        wrapped.measure(View.MeasureSpec.makeMeasureSpec(maxW, Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(maxH, Integer.MIN_VALUE));
        final int popW = Math.min(wrapped.getMeasuredWidth(), maxW);
        final int popH = Math.min(wrapped.getMeasuredHeight(), maxH);
        PopupWindow existing = mainActivity.getModelPopup$app_release();
        if (existing == null) {
            // The popup does not take focus. Outside-touchable means touches outside it reach the
            // interceptor as ACTION_OUTSIDE.
            PopupWindow p = new PopupWindow((View) wrapped, popW, popH, false);
            p.setElevation(mainActivity.dp$app_release(10));
            p.setTouchable(true);
            p.setOutsideTouchable(true);
            p.setBackgroundDrawable(new GradientDrawable());
            p.setTouchInterceptor((v, event) -> handleModelPopupTouch(mainActivity, v, event));
            mainActivity.setModelPopup$app_release(p);
            PopupWindow p2 = mainActivity.getModelPopup$app_release();
            if (p2 != null) {
                // showAsDropDown places the popup below the button. The negative y offset lifts it
                // by the button height, the popup height and 6 dp, so its bottom sits 6 dp above
                // the button. Example: a 48 px button, popH 300 and 6 dp = 6 px give an offset of
                // -354.
                p2.showAsDropDown(mainActivity.getModelBtn$app_release(), 0, -((mainActivity.getModelBtn$app_release().getHeight() + popH) + mainActivity.dp$app_release(6)));
            }
            // Start state for the entry animation is 70% scale and invisible, with the pivot at
            // bottom-left so the card grows upward from the button. The view has no layout height
            // yet, so animateModelListIn sets the pivot again once the posted call runs.
            wrapped.setPivotX(0.0f);
            wrapped.setPivotY(wrapped.getHeight());
            wrapped.setScaleX(0.7f);
            wrapped.setScaleY(0.7f);
            wrapped.setAlpha(0.0f);
            wrapped.post(() -> animateModelListIn(wrapped));
            return;
        }
        // A popup already exists, so this call is a rebuild after a click. The old popup is closed
        // at once without animation and the field is cleared, then the recursive call creates and
        // animates a new popup with the same providers and holder.
        PopupWindow it2 = mainActivity.getModelPopup$app_release();
        if (it2 != null) {
            it2.dismiss();
        }
        mainActivity.setModelPopup$app_release(null);
        rebuildModelList(mainActivity, providers, expandedId);
    }

    /**
     * expanded was captured when the row was built, so the toggle is based on the state at that
     * build.
     */
    private static final void onProviderRowClicked(Ref.ObjectRef expandedId, boolean expanded, ApiConfig.Provider provider, final MainActivity mainActivity, final List list, View it) {
        expandedId.element = expanded ? null : provider.getId();
        rebuildModelList(mainActivity, list, expandedId);
    }

    /**
     * Runs after the popup's first layout, when getHeight is real. It grows the card to full size
     * and opacity over 260 ms with a mild overshoot.
     */
    public static final void animateModelListIn(ScrollView scrollView) {
        ScrollView scrollView2 = scrollView;
        scrollView2.setPivotX(0.0f);
        scrollView2.setPivotY(scrollView2.getHeight());
        scrollView2.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(260L).setInterpolator(new OvershootInterpolator(0.8f)).start();
    }

    /**
     * Saves the model for its provider and makes that provider current. It then closes the popup
     * and refreshes the voice button and the status strip.
     */
    public static final void onModelChipClicked(ApiConfig.Provider provider, String model, MainActivity mainActivity, View it) {
        ApiConfig apiConfig = ApiConfig.INSTANCE;
        apiConfig.setSelectedModel(provider.getId(), model);
        apiConfig.setCurrent(provider.getId());
        dismissModelPopup(mainActivity);
        MainActivityInputBarKt.refreshVoiceButton(mainActivity);
        MainUiTokenKt.refreshStatusStrip(mainActivity);
    }

    /**
     * Stores the effort and rebuilds, so the highlight moves to the tapped chip while the
     * expansion state carries over.
     */
    public static final void onThinkEffortClicked(String curId, String key, MainActivity mainActivity, List list, Ref.ObjectRef expandedId, View it) {
        ApiConfig.INSTANCE.setThinkingEffort(curId, key);
        rebuildModelList(mainActivity, list, expandedId);
    }

    // Outside touches close the popup and are consumed, so it shrinks away and a tap on the model button does not reopen it
    public static final boolean handleModelPopupTouch(MainActivity mainActivity, View v, MotionEvent event) {
        // Every event other than ACTION_OUTSIDE returns false and reaches the popup content as
        // usual.
        if (event.getAction() != MotionEvent.ACTION_OUTSIDE) {
            return false;
        }
        // Every outside touch starts the close and returns true, so the popup does not dismiss
        // itself before the shrink animation runs. Example: for a button at x 100 with width 80,
        // rawX 50 and rawX 150 with rawY inside the button both close and return true.
        int[] loc = new int[2];
        mainActivity.getModelBtn$app_release().getLocationOnScreen(loc);
        if (event.getRawX() < loc[0]) {
            dismissModelPopup(mainActivity);
        } else if (event.getRawX() > loc[0] + mainActivity.getModelBtn$app_release().getWidth()) {
            dismissModelPopup(mainActivity);
        } else if (event.getRawY() < loc[1] || event.getRawY() > loc[1] + mainActivity.getModelBtn$app_release().getHeight()) {
            dismissModelPopup(mainActivity);
        } else {
            dismissModelPopup(mainActivity);
            return true;
        }
        return true;
    }

    /**
     * The popup stays in the activity field until the animation ends. The closing flag therefore
     * makes repeated calls during those 160 ms no-ops.
     */
    public static final void dismissModelPopup(MainActivity mainActivity) {
        PopupWindow p = mainActivity.getModelPopup$app_release();
        if (p == null || mainActivity.getModelClosing$app_release()) {
            return;
        }
        mainActivity.setModelClosing$app_release(true);
        final PopupWindow it = p;
        View content = it.getContentView();
        // Cancelling first keeps a running entry animation from competing with the shrink.
        content.animate().cancel();
        content.animate().scaleX(0.45f).scaleY(0.45f).alpha(0.0f).setDuration(160L).withEndAction(() -> finishDismissModelPopup(mainActivity, it)).start();
    }

    /**
     * Always clears the flag, but dismisses only if the field still points at this popup. If a
     * rebuild replaced it in the meantime, the newer popup is left alone.
     */
    public static final void finishDismissModelPopup(MainActivity mainActivity, PopupWindow p) {
        mainActivity.setModelClosing$app_release(false);
        if (mainActivity.getModelPopup$app_release() == p) {
            p.dismiss();
            mainActivity.setModelPopup$app_release(null);
        }
    }
}
