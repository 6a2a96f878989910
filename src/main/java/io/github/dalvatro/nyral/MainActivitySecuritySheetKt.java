/*
 * Shows modal bottom sheets over the main activity and turns the user's taps into answers for
 * pending security requests. The sheets live in one full-screen FrameLayout host that is created
 * once and reused, where child 0 is a dim layer and child 1 is the sheet; hiding depends on that
 * order. The caller passes the request list to syncSecuritySheet, which shows the first PENDING
 * request, or hides the sheet when none is left. The same host also shows a read-only viewer
 * sheet, and securitySheetReqId records which request, if any, is on screen.
 * ensureSecuritySheetHost must have run before syncSecuritySheet can show anything.
 */
package io.github.dalvatro.nyral;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

public final class MainActivitySecuritySheetKt {
    /**
     * Builds one of two layouts from the template. A "question" sheet has a body, one button per
     * option, an optional free-text field with a submit button and a cancel link. Any other
     * template gets a risk badge, the argument text and a reject/allow row, and "tool_exec" also
     * gets a line naming the tool.
     */
    private static final View buildSecuritySheet(final MainActivity mainActivity, final SecurityUi.PendingRequest pendingRequest) {
        // The template is compared as an exact string, so any value other than "question" gets the
        // allow/reject layout.
        final boolean isQuestion = Intrinsics.areEqual(pendingRequest.getTemplate(), "question");
        LinearLayout sheet = new LinearLayout(mainActivity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        Ui ui = Ui.INSTANCE;
        background.setColor(ui.getBG());
        float radius = mainActivity.dp$app_release(20);
        // Radii come in top-left, top-right, bottom-right, bottom-left pairs, so only the top
        // corners are rounded and the bottom edge sits flush with the screen.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f});
        sheet.setBackground(background);
        sheet.setPadding(mainActivity.dp$app_release(20), mainActivity.dp$app_release(12), mainActivity.dp$app_release(20), mainActivity.dp$app_release(20));
        sheet.setElevation(mainActivity.dp$app_release(8));
        View handle = new View(mainActivity);
        handle.setBackground(UiWidgetsKt.rounded(ui, ui.getDIVIDER(), 2, mainActivity));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(mainActivity.dp$app_release(36), mainActivity.dp$app_release(4));
        handleParams.gravity = 1;
        handleParams.bottomMargin = mainActivity.dp$app_release(12);
        handle.setLayoutParams(handleParams);
        sheet.addView(handle);
        LinearLayout header = new LinearLayout(mainActivity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(mainActivity);
        String title = pendingRequest.getTitle();
        // A null title falls back to the generic confirmation title; an empty title is shown as it
        // is.
        if (title == null) {
            title = mainActivity.getString(R.string.security_confirm_title);
        }
        titleView.setText(title);
        titleView.setTextSize(17.0f);
        titleView.setTypeface(titleView.getTypeface(), 1);
        titleView.setTextColor(ui.getTEXT());
        // Zero width with weight 1 lets the title take the row's spare width, which pushes the
        // risk badge to the right edge.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        header.addView(titleView);
        // Questions carry no risk badge because they ask for an answer, not a permission.
        if (!isQuestion) {
            header.addView(securityRiskBadge(mainActivity, pendingRequest.getRisk()));
        }
        sheet.addView(header);
        if (Intrinsics.areEqual(pendingRequest.getTemplate(), "tool_exec")) {
            TextView toolView = new TextView(mainActivity);
            toolView.setText(mainActivity.getString(R.string.security_tool, pendingRequest.getTool()));
            toolView.setTextSize(14.0f);
            toolView.setTypeface(toolView.getTypeface(), 1);
            toolView.setTextColor(ui.getTEXT());
            toolView.setPadding(0, mainActivity.dp$app_release(8), 0, 0);
            sheet.addView(toolView);
        }
        final LinearLayout content = new LinearLayout(mainActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Everything added to content ends up inside the ScrollView built below, so long option
        // lists or arguments scroll instead of pushing the buttons off screen.
        if (isQuestion) {
            TextView bodyView = new TextView(mainActivity);
            bodyView.setTextSize(14.0f);
            bodyView.setTextColor(ui.getTEXT());
            String body = pendingRequest.getBody();
            if (body == null) {
                // With no body, the raw argument is used as the question text.
                body = pendingRequest.getArg();
            }
            bodyView.setText(body);
            bodyView.setPadding(0, mainActivity.dp$app_release(8), 0, 0);
            content.addView(bodyView);
            // Each option becomes a full-width button, and options are shown in list order. An
            // empty list leaves only the custom input (if allowed) and the cancel link.
            for (final String option : pendingRequest.getOptions()) {
                TextView optionView = new TextView(mainActivity);
                optionView.setText(option);
                optionView.setTextSize(15.0f);
                optionView.setGravity(Gravity.CENTER);
                optionView.setClickable(true);
                Ui optionUi = Ui.INSTANCE;
                optionView.setTextColor(optionUi.getPRIMARY());
                optionView.setBackground(UiWidgetsKt.rounded(optionUi, optionUi.getPRIMARY_LIGHT(), 12, mainActivity));
                optionView.setPadding(mainActivity.dp$app_release(12), mainActivity.dp$app_release(12), mainActivity.dp$app_release(12), mainActivity.dp$app_release(12));
                UiAnimKt.press(optionUi, optionView);
                // Each listener captures its own option string, so a tap sends that option's text.
                optionView.setOnClickListener(v -> decideWithOption(pendingRequest, mainActivity, option, v));
                LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, -2);
                optionParams.topMargin = mainActivity.dp$app_release(8);
                content.addView(optionView, optionParams);
            }
            // The custom field is only built when the request allows it, and it is never sent
            // until the submit button is pressed.
            if (pendingRequest.getAllowCustom()) {
                Ui customUi = Ui.INSTANCE;
                String hint = mainActivity.getString(R.string.ask_user_custom_hint);
                // The EditText is captured by the submit listener, which reads its text only when
                // submit is tapped.
                final EditText input = UiWidgetsKt.input(customUi, mainActivity, hint);
                LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
                inputParams.topMargin = mainActivity.dp$app_release(8);
                content.addView(input, inputParams);
                TextView submitView = new TextView(mainActivity);
                submitView.setText(mainActivity.getString(R.string.ask_user_submit));
                submitView.setTextSize(15.0f);
                submitView.setGravity(Gravity.CENTER);
                submitView.setClickable(true);
                submitView.setTextColor(-1);
                submitView.setBackground(UiWidgetsKt.rounded(customUi, customUi.getPRIMARY(), 12, mainActivity));
                submitView.setPadding(mainActivity.dp$app_release(12), mainActivity.dp$app_release(12), mainActivity.dp$app_release(12), mainActivity.dp$app_release(12));
                UiAnimKt.press(customUi, submitView);
                // The submit view uses the primary colour as its fill and white text, which sets
                // it apart from the lighter option buttons.
                submitView.setOnClickListener(v -> submitCustom(input, mainActivity, pendingRequest, v));
                LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(-1, -2);
                submitParams.topMargin = mainActivity.dp$app_release(8);
                content.addView(submitView, submitParams);
            }
            TextView cancelView = new TextView(mainActivity);
            cancelView.setText(mainActivity.getString(R.string.ask_user_cancel));
            cancelView.setTextSize(13.0f);
            cancelView.setGravity(Gravity.CENTER);
            Ui cancelUi = Ui.INSTANCE;
            cancelView.setTextColor(cancelUi.getSUB());
            cancelView.setPadding(0, mainActivity.dp$app_release(12), 0, 0);
            UiAnimKt.press(cancelUi, cancelView);
            // Cancel still sends a text answer through decideText rather than a denial, so the
            // caller receives the cancel label as the reply.
            cancelView.setOnClickListener(v -> decideCancel(pendingRequest, mainActivity, v));
            content.addView(cancelView, new LinearLayout.LayoutParams(-1, -2));
        } else {
            // Tool calls always show their arguments; other templates prefer a non-blank body.
            String argText;
            // Passing null for "tool_exec" makes the next check fail, so the display/arg path is
            // always taken for tool calls.
            String body = Intrinsics.areEqual(pendingRequest.getTemplate(), "tool_exec") ? null : pendingRequest.getBody();
            if (body != null && !StringsKt.isBlank(body)) {
                argText = body;
            } else {
                String display = pendingRequest.getDisplay();
                if (display == null) {
                    display = pendingRequest.getArg();
                }
                // Example: display null and arg "  " trims to an empty string, which is blank, so
                // the "no arguments" string is shown instead.
                argText = StringsKt.trim((CharSequence) display).toString();
                if (StringsKt.isBlank(argText)) {
                    argText = mainActivity.getString(R.string.sheet_no_args);
                }
            }
            TextView argView = new TextView(mainActivity);
            argView.setTextSize(13.0f);
            argView.setTextColor(ui.getSUB());
            argView.setLineSpacing(mainActivity.dp$app_release(2), 1.0f);
            argView.setText(argText);
            content.addView(argView);
        }
        // Height starts as WRAP_CONTENT; limitSecuritySheetHeight may replace it with a fixed cap
        // after layout.
        final LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        scrollParams.topMargin = mainActivity.dp$app_release(8);
        scrollParams.bottomMargin = mainActivity.dp$app_release(16);
        final ScrollView scrollView = new ScrollView(mainActivity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(content);
        // The limit is posted because heights are still zero while the sheet is being built. It
        // runs only once the views have been laid out.
        scrollView.post(() -> limitSecuritySheetHeight(mainActivity, scrollParams, content, scrollView));
        sheet.addView(scrollView, scrollParams);
        // Questions get no allow/reject row; they are answered through the option, submit or
        // cancel views above.
        if (!isQuestion) {
            LinearLayout buttons = new LinearLayout(mainActivity);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.CENTER);
            TextView rejectView = new TextView(mainActivity);
            // A blank custom label, including an empty one, falls back to the standard reject
            // text; the allow label below follows the same rule.
            String rejectLabel = pendingRequest.getRejectLabel();
            if (StringsKt.isBlank(rejectLabel)) {
                rejectLabel = mainActivity.getString(R.string.req_reject);
            }
            rejectView.setText(rejectLabel);
            rejectView.setTextSize(15.0f);
            rejectView.setGravity(Gravity.CENTER);
            Ui buttonUi = Ui.INSTANCE;
            rejectView.setTextColor(buttonUi.getDANGER());
            rejectView.setBackground(UiWidgetsKt.rounded(buttonUi, buttonUi.getDANGER_LIGHT(), 14, mainActivity));
            rejectView.setPadding(mainActivity.dp$app_release(16), mainActivity.dp$app_release(12), mainActivity.dp$app_release(16), mainActivity.dp$app_release(12));
            UiAnimKt.press(buttonUi, rejectView);
            rejectView.setOnClickListener(v -> decideReject(mainActivity, pendingRequest, v));
            // Both buttons use zero width with weight 1, so they split the row equally, with a
            // 12dp gap after reject.
            LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            rejectParams.rightMargin = mainActivity.dp$app_release(12);
            buttons.addView(rejectView, rejectParams);
            TextView allowView = new TextView(mainActivity);
            String allowLabel = pendingRequest.getAllowLabel();
            if (StringsKt.isBlank(allowLabel)) {
                allowLabel = mainActivity.getString(R.string.req_allow);
            }
            allowView.setText(allowLabel);
            allowView.setTextSize(15.0f);
            allowView.setGravity(Gravity.CENTER);
            allowView.setTextColor(-1);
            allowView.setBackground(UiWidgetsKt.rounded(buttonUi, buttonUi.getPRIMARY(), 14, mainActivity));
            allowView.setPadding(mainActivity.dp$app_release(16), mainActivity.dp$app_release(12), mainActivity.dp$app_release(16), mainActivity.dp$app_release(12));
            UiAnimKt.press(buttonUi, allowView);
            allowView.setOnClickListener(v -> decideAllow(mainActivity, pendingRequest, v));
            buttons.addView(allowView, new LinearLayout.LayoutParams(0, -2, 1.0f));
            sheet.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        }
        return sheet;
    }

    /**
     * Hides the host and removes the dim and sheet views, so the host is empty for the next show.
     */
    public static final void clearHost(FrameLayout frameLayout) {
        frameLayout.setVisibility(View.GONE);
        frameLayout.removeAllViews();
    }

    /**
     * Sends a yes/no decision for the request id. None of the answer handlers here closes the
     * sheet; it only changes through syncSecuritySheet or hideSecuritySheet.
     */
    public static final void decideAllow(MainActivity mainActivity, SecurityUi.PendingRequest pendingRequest, View view) {
        SecurityUi.decide(mainActivity, pendingRequest.getRequestId(), true);
    }

    /**
     * Answers a question with the localized cancel label as its text.
     */
    public static final void decideCancel(SecurityUi.PendingRequest pendingRequest, MainActivity mainActivity, View view) {
        String cancelText = mainActivity.getString(R.string.ask_user_cancel);
        SecurityUi.decideText(pendingRequest.getRequestId(), cancelText);
    }

    public static final void decideReject(MainActivity mainActivity, SecurityUi.PendingRequest pendingRequest, View view) {
        SecurityUi.decide(mainActivity, pendingRequest.getRequestId(), false);
    }

    /**
     * Wraps the chosen option in the ask_user_pick format string before sending it as a text
     * answer.
     */
    public static final void decideWithOption(SecurityUi.PendingRequest pendingRequest, MainActivity mainActivity, String option, View view) {
        String requestId = pendingRequest.getRequestId();
        String answer = mainActivity.getString(R.string.ask_user_pick, option);
        SecurityUi.decideText(requestId, answer);
    }

    /**
     * Safe to call repeatedly: once a host exists it returns at once, so the root never gets a
     * second host.
     */
    public static final void ensureSecuritySheetHost(MainActivity mainActivity) {
        if (mainActivity.getSecuritySheetHost$app_release() != null) {
            return;
        }
        FrameLayout frameLayout = new FrameLayout(mainActivity);
        frameLayout.setVisibility(View.GONE);
        frameLayout.setElevation(mainActivity.dp$app_release(7));
        // The host is MATCH_PARENT in both directions, so the dim layer it holds covers the whole
        // root. Its 7dp elevation lifts it above root children that have less.
        mainActivity.getRoot$app_release().addView(frameLayout, new FrameLayout.LayoutParams(-1, -1));
        mainActivity.setSecuritySheetHost$app_release(frameLayout);
    }

    /**
     * Clears the shown request id first, so a later sync with the same request will rebuild the
     * sheet instead of assuming it is still visible.
     */
    private static final void hideSecuritySheet(MainActivity mainActivity) {
        final FrameLayout securitySheetHost = mainActivity.getSecuritySheetHost$app_release();
        if (securitySheetHost == null) {
            return;
        }
        mainActivity.setSecuritySheetReqId$app_release(null);
        // Index 1 is the sheet; it is removed from FloatingIme before it is animated out or
        // discarded.
        if (securitySheetHost.getChildCount() > 1) {
            View sheetView = securitySheetHost.getChildAt(1);
            FloatingIme.unregister(sheetView);
        }
        int visibility = securitySheetHost.getVisibility();
        // With the host already GONE, or without both dim and sheet present, there is nothing to
        // animate, so the host is cleared at once.
        if (visibility == 8 || securitySheetHost.getChildCount() < 2) {
            clearHost(securitySheetHost);
            return;
        }
        // Slide the sheet out and fade the dim layer before clearing the host.
        View sheetView = securitySheetHost.getChildAt(1);
        View dimView = securitySheetHost.getChildAt(0);
        // The sheet slides down by its own height over 200ms. clearHost runs only in the end
        // action, so the views stay attached until the slide finishes, while the dim layer fades
        // in a shorter 180ms.
        sheetView.animate().translationY(sheetView.getHeight()).setDuration(200L).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
            if (sheetView.getParent() == securitySheetHost) {
                clearHost(securitySheetHost);
            }
        }).start();
        dimView.animate().alpha(0.0f).setDuration(180L).start();
    }

    /**
     * Click adapter for the viewer sheet's dim layer: tapping outside the sheet closes it.
     */
    private static final void hideViewerSheetClick(MainActivity mainActivity, View view) {
        hideSecuritySheet(mainActivity);
    }

    // Caps the scroll area at 70% of the root height.
    private static final void limitSecuritySheetHeight(MainActivity mainActivity, LinearLayout.LayoutParams layoutParams, LinearLayout linearLayout, ScrollView scrollView) {
        // Example: a root 2000px tall gives a cap of 1400px.
        int height = (int) (mainActivity.getRoot$app_release().getHeight() * 0.7f);
        // Content is measured inside the ScrollView, so its height is its full natural height. A
        // 1800px list gets a fixed 1400px scroll area, while a 600px one stays WRAP_CONTENT.
        layoutParams.height = linearLayout.getHeight() > height ? height : -2;
        scrollView.setLayoutParams(layoutParams);
    }

    // Caps the scroll area at 70% of the root height.
    private static final void limitViewerSheetHeight(MainActivity mainActivity, LinearLayout.LayoutParams layoutParams, TextView textView, ScrollView scrollView) {
        // Same rule as limitSecuritySheetHeight, but it measures the body TextView: a 900px body
        // under a 2000px root keeps WRAP_CONTENT.
        int height = (int) (mainActivity.getRoot$app_release().getHeight() * 0.7f);
        layoutParams.height = textView.getHeight() > height ? height : -2;
        scrollView.setLayoutParams(layoutParams);
    }

    /**
     * Turns a risk level into a small bold label on a tinted rounded pill. LOW and HIGH take their
     * colours from the shared Ui palette, while MEDIUM and CRITICAL use fixed ARGB values.
     */
    private static final TextView securityRiskBadge(MainActivity mainActivity, SecurityConfig.RiskLevel riskLevel) {
        Pair<String, Integer> badge;
        switch (riskLevel) {
            case LOW:
                badge = new Pair<>(mainActivity.getString(R.string.risk_low), Integer.valueOf(Ui.INSTANCE.getOK()));
                break;
            case MEDIUM:
                badge = new Pair<>(mainActivity.getString(R.string.risk_medium), -5084672);
                break;
            case HIGH:
                badge = new Pair<>(mainActivity.getString(R.string.risk_high), Integer.valueOf(Ui.INSTANCE.getDANGER()));
                break;
            case CRITICAL:
                badge = new Pair<>(mainActivity.getString(R.string.risk_critical), -4776932);
                break;
            // Any enum value not matched above throws instead of showing an unlabelled badge.
            default:
                throw new NoWhenBranchMatchedException();
        }
        String label = badge.getFirst();
        int intValue = badge.getSecond().intValue();
        TextView textView = new TextView(mainActivity);
        textView.setText(label);
        textView.setTextSize(11.0f);
        textView.setTypeface(textView.getTypeface(), 1);
        textView.setTextColor(intValue);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Same hue as the text with a faint alpha.
        gradientDrawable.setColor((intValue & 16777215) | 570425344);
        gradientDrawable.setCornerRadius(mainActivity.dp$app_release(8));
        textView.setBackground(gradientDrawable);
        textView.setPadding(mainActivity.dp$app_release(8), mainActivity.dp$app_release(4), mainActivity.dp$app_release(8), mainActivity.dp$app_release(4));
        return textView;
    }

    /**
     * Rebuilds the sheet from scratch each time, dropping whatever the host held, including a
     * viewer sheet or any text typed earlier. It does nothing if ensureSecuritySheetHost has not
     * created the host yet.
     */
    private static final void showSecuritySheet(MainActivity mainActivity, final SecurityUi.PendingRequest pendingRequest) {
        FrameLayout securitySheetHost = mainActivity.getSecuritySheetHost$app_release();
        if (securitySheetHost == null) {
            return;
        }
        // The id is recorded before any view is built; syncSecuritySheet compares it to skip
        // redundant rebuilds.
        mainActivity.setSecuritySheetReqId$app_release(pendingRequest.getRequestId());
        // Removing all views first keeps the order dim at 0 and sheet at 1, which
        // hideSecuritySheet relies on.
        securitySheetHost.removeAllViews();
        securitySheetHost.setVisibility(View.VISIBLE);
        final View dimView = new View(mainActivity);
        dimView.setBackgroundColor(Color.argb(110, 15, 15, 20));
        securitySheetHost.addView(dimView, new FrameLayout.LayoutParams(-1, -1));
        final View sheetView = buildSecuritySheet(mainActivity, pendingRequest);
        securitySheetHost.addView(sheetView, new FrameLayout.LayoutParams(-1, -2, 80));
        // The sheet starts 480dp below its resting place and the dim layer starts clear, so the
        // posted animation can slide and fade them in.
        sheetView.setTranslationY(mainActivity.dp$app_release(480));
        dimView.setAlpha(0.0f);
        // Posting delays the animation until the views are attached and laid out, so it starts
        // from the offset set above.
        sheetView.post(() -> animateSecuritySheetIn(sheetView, dimView));
        // Unlike the viewer sheet, the security sheet is registered with FloatingIme while it is
        // shown.
        FloatingIme.register(sheetView);
    }

    /**
     * Slides the sheet back to its resting place over 240ms and fades the dim layer to full over
     * 200ms. The timing matches animateViewerSheetIn.
     */
    public static final void animateSecuritySheetIn(View view, View view2) {
        view.animate().translationY(0.0f).setDuration(240L).setInterpolator(new DecelerateInterpolator(1.2f)).start();
        view2.animate().alpha(1.0f).setDuration(200L).start();
    }

    public static final void animateViewerSheetIn(View view, View view2) {
        view.animate().translationY(0.0f).setDuration(240L).setInterpolator(new DecelerateInterpolator(1.2f)).start();
        view2.animate().alpha(1.0f).setDuration(200L).start();
    }

    /**
     * Shows read-only text in the same host as security sheets, replacing any security sheet on
     * screen. It creates the host itself if needed, so it can be called before any sync.
     */
    public static final void showViewerSheet(final MainActivity mainActivity, String title, String text) {
        ensureSecuritySheetHost(mainActivity);
        FrameLayout securitySheetHost = mainActivity.getSecuritySheetHost$app_release();
        if (securitySheetHost == null) {
            return;
        }
        // A null request id means the next sync with a pending request will not match it, and will
        // replace this viewer with the security sheet.
        mainActivity.setSecuritySheetReqId$app_release(null);
        securitySheetHost.removeAllViews();
        securitySheetHost.setVisibility(View.VISIBLE);
        final View dimView = new View(mainActivity);
        dimView.setBackgroundColor(Color.argb(110, 15, 15, 20));
        // Only the viewer's dim layer closes on tap; the security sheet's dim layer has no
        // listener, so a pending request can't be dismissed by tapping outside it.
        dimView.setOnClickListener(v -> hideViewerSheetClick(mainActivity, v));
        securitySheetHost.addView(dimView, new FrameLayout.LayoutParams(-1, -1));
        final View sheetView = buildViewerSheet(mainActivity, title, text);
        securitySheetHost.addView(sheetView, new FrameLayout.LayoutParams(-1, -2, 80));
        sheetView.setTranslationY(mainActivity.dp$app_release(480));
        dimView.setAlpha(0.0f);
        sheetView.post(() -> animateViewerSheetIn(sheetView, dimView));
    }

    /**
     * Call this whenever the request list changes. Example: [DONE a, PENDING b, PENDING c] shows
     * b, and once b leaves the PENDING state the next sync shows c.
     */
    public static final void syncSecuritySheet(MainActivity mainActivity, List<SecurityUi.PendingRequest> list) {
        FrameLayout securitySheetHost = mainActivity.getSecuritySheetHost$app_release();
        if (securitySheetHost == null) {
            return;
        }
        // The sheet shows the first request that is still pending.
        SecurityUi.PendingRequest pendingRequest = null;
        // Status is matched against the exact string "PENDING"; other statuses and differently
        // cased values are skipped.
        Iterator<SecurityUi.PendingRequest> it = list.iterator();
        while (it.hasNext()) {
            SecurityUi.PendingRequest candidate = it.next();
            if (Intrinsics.areEqual(candidate.getStatus(), "PENDING")) {
                pendingRequest = candidate;
                break;
            }
        }
        // With nothing pending the host is hidden, and that includes a viewer sheet opened through
        // showViewerSheet.
        if (pendingRequest == null) {
            hideSecuritySheet(mainActivity);
            return;
        }
        // When the same request is already visible, nothing is rebuilt, so its slide-in is not
        // restarted and text typed into the custom field is kept.
        if (Intrinsics.areEqual(mainActivity.getSecuritySheetReqId$app_release(), pendingRequest.getRequestId()) && securitySheetHost.getVisibility() == View.VISIBLE) {
            return;
        }
        showSecuritySheet(mainActivity, pendingRequest);
    }

    /**
     * Trims the typed text and sends it in the ask_user_typed format. Input that is empty or only
     * whitespace shows a short toast and sends nothing, leaving the question open.
     */
    public static final void submitCustom(EditText editText, MainActivity mainActivity, SecurityUi.PendingRequest pendingRequest, View view) {
        boolean empty;
        // The text is read at tap time, not when the sheet was built.
        String typed = StringsKt.trim((CharSequence) editText.getText().toString()).toString();
        if (typed.length() != 0) {
            empty = false;
        } else {
            empty = true;
        }
        if (empty) {
            Toast.makeText(mainActivity, mainActivity.getString(R.string.ask_user_empty), 0).show();
            return;
        }
        String requestId = pendingRequest.getRequestId();
        String answer = mainActivity.getString(R.string.ask_user_typed, typed);
        SecurityUi.decideText(requestId, answer);
    }

    /**
     * Builds the same top-rounded sheet with a handle as the security sheet, but with only a title
     * and scrollable body text and no buttons.
     */
    private static final View buildViewerSheet(final MainActivity mainActivity, String title, String text) {
        LinearLayout sheet = new LinearLayout(mainActivity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        Ui ui = Ui.INSTANCE;
        background.setColor(ui.getBG());
        float radius = mainActivity.dp$app_release(20);
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f});
        sheet.setBackground(background);
        sheet.setPadding(mainActivity.dp$app_release(20), mainActivity.dp$app_release(12), mainActivity.dp$app_release(20), mainActivity.dp$app_release(20));
        sheet.setElevation(mainActivity.dp$app_release(8));
        View handle = new View(mainActivity);
        handle.setBackground(UiWidgetsKt.rounded(ui, ui.getDIVIDER(), 2, mainActivity));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(mainActivity.dp$app_release(36), mainActivity.dp$app_release(4));
        handleParams.gravity = 1;
        handleParams.bottomMargin = mainActivity.dp$app_release(12);
        handle.setLayoutParams(handleParams);
        sheet.addView(handle);
        TextView titleView = new TextView(mainActivity);
        titleView.setText(title);
        titleView.setTextSize(17.0f);
        titleView.setTypeface(titleView.getTypeface(), 1);
        titleView.setTextColor(ui.getTEXT());
        sheet.addView(titleView);
        final TextView bodyView = new TextView(mainActivity);
        bodyView.setTextSize(13.0f);
        bodyView.setTextColor(ui.getTEXT());
        bodyView.setLineSpacing(mainActivity.dp$app_release(2), 1.0f);
        bodyView.setText(text);
        final LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        scrollParams.topMargin = mainActivity.dp$app_release(12);
        final ScrollView scrollView = new ScrollView(mainActivity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(bodyView);
        // Posted for the same reason as in buildSecuritySheet: the body TextView has no height
        // until layout has run.
        scrollView.post(() -> limitViewerSheetHeight(mainActivity, scrollParams, bodyView, scrollView));
        sheet.addView(scrollView, scrollParams);
        return sheet;
    }
}
