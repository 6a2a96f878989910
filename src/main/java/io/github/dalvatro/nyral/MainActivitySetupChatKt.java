/*
 * Builds the main screen's view tree and the chat list. setupRootLayout creates a root frame, a
 * background layer, a vertical main column with rounded outlines, a title bar with menu, title,
 * voice and gauge controls, and a hidden status strip, and stores each view on the activity.
 * setupChatList wires a ChatAdapter to a NyralRecyclerView through row-building callbacks and
 * attaches touch and scroll handling. The touch handling shares the touch-down point, the
 * user-scrolled flag and the active AI bubble's typewriter with the scroll listener.
 * setBrowserAction later writes into the strip's browser action label, so it does nothing until
 * setupRootLayout has created that label.
 */
package io.github.dalvatro.nyral;

import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.text.StringsKt;

public final class MainActivitySetupChatKt {
    /**
     * Character limit for the browser action label before the ellipsis is appended.
     */
    private static final int BROWSER_ACTION_MAX = 24;

    /**
     * Shows a short, single-line form of s in the status strip's browser action label.
     */
    public static final void setBrowserAction(MainActivity activity, String s) {
        TextView actionText = activity.getBrowserActionText$app_release();
        // The label exists only after setupRootLayout has run; before that the call is silently
        // ignored.
        if (actionText == null) return;
        // Collapse to a single trimmed line, then clip with an ellipsis.
        String oneLine = StringsKt.trim((CharSequence) StringsKt.replace(s, '\n', ' ', false)).toString();
        String clipped;
        int length = oneLine.length();
        // For example, a 30-character line keeps its first 24 characters plus "…", 25 in all; a
        // line of exactly 24 characters is shown unchanged.
        if (length > BROWSER_ACTION_MAX) {
            clipped = StringsKt.take(oneLine, BROWSER_ACTION_MAX).concat("…");
        } else {
            clipped = oneLine;
        }

        actionText.setText(clipped);
    }

    public static final void setupChatList(MainActivity activity) {
        // The adapter gets three callbacks: one builds a fresh row view, one reports a row's pool
        // type, and one rebinds a recycled view to a new row.
        activity.setChatAdapter$app_release(new ChatAdapter(activity.getChatRows$app_release(), (ChatRow row) -> MainActivityRowsKt.buildRowView(activity, row), (ChatRow row) -> MainActivityRowsKt.chatRowPoolType(activity, row), (View v, ChatRow row) -> {
            MainActivityRowsKt.bindPooledView(activity, v, row);
            return Unit.INSTANCE;
        }));
        NyralRecyclerView nyralRecyclerView = new NyralRecyclerView(activity);
        nyralRecyclerView.setLayoutManager(new NyralLayoutManager(activity));
        nyralRecyclerView.setAdapter(activity.getChatAdapter$app_release());
        // 12dp padding on the sides and top and 30dp at the bottom; clipToPadding keeps rows from
        // drawing into it, while clipChildren(false) lets row content draw outside its own bounds.
        nyralRecyclerView.setPadding(activity.dp$app_release(12), activity.dp$app_release(12), activity.dp$app_release(12), activity.dp$app_release(30));
        nyralRecyclerView.setClipToPadding(true);
        nyralRecyclerView.setClipChildren(false);
        nyralRecyclerView.setOverScrollMode(0);
        // Without an item animator, row inserts and changes show immediately rather than
        // animating.
        nyralRecyclerView.setItemAnimator(null);
        nyralRecyclerView.setItemViewCacheSize(20);
        // The listener always returns false, so the list still scrolls and handles the touch
        // normally; it only observes the gesture.
        nyralRecyclerView.setOnTouchListener((v, event) -> handleChatListTouch(activity, v, event));
        nyralRecyclerView.addOnScrollListener(new ChatListScrollListener(activity, nyralRecyclerView));
        // The recycler must be stored on the activity before the adapter is given it, because the
        // next line reads it back through getChatRec.
        activity.setChatRec(nyralRecyclerView);
        activity.getChatAdapter$app_release().setRecyclerView(activity.getChatRec());
        // Runs last, after the recycler has been stored on the activity.
        MainActivityStylesKt.applyChatBackground(activity);
    }

    /**
     * Freezes the active AI bubble's typewriter while a finger is down and lets it resume on a
     * tap. Any move marks the list as scrolled by the user.
     */
    public static final boolean handleChatListTouch(MainActivity activity, View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // ACTION_DOWN: records the touch-down point that the UP and CANCEL case measures
            // against.
            case 0:
                activity.setTouchDownX$app_release(ev.getX());
                activity.setTouchDownY$app_release(ev.getY());
                AiBubbleHolder holder = activity.getActiveAiHolder$app_release();
                if (holder != null) {
                    AiBubbleTypewriterKt.freezeTypewriter(holder);
                }
                return false;
            // ACTION_UP and ACTION_CANCEL are handled alike.
            case 1:
            case 3:
                float dx = ev.getX() - activity.getTouchDownX$app_release();
                float dy = ev.getY() - activity.getTouchDownY$app_release();
                int slop = activity.getTouchSlopPx$app_release();
                // The squared distance is compared with the squared slop, which avoids a square
                // root. With a slop of 24px, a move of (10, 10) gives 200 <= 576, so it counts as
                // a tap.
                float distSq = dy * dy + dx * dx;
                int slopPx = activity.getTouchSlopPx$app_release();
                // A tap (movement within touch slop) lets the typewriter resume.
                if (distSq <= ((float) (slop * slopPx))) {
                    // The scrolled flag is cleared only when the list cannot scroll further down,
                    // that is, when it already sits at the bottom.
                    if (!activity.getChatRec().canScrollVertically(1)) {
                        activity.setScrollUserScrolled$app_release(false);
                    }
                    AiBubbleHolder h2 = activity.getActiveAiHolder$app_release();
                    if (h2 != null) {
                        AiBubbleTypewriterKt.resumeTypewriter(h2);
                    }
                }
                return false;
            // ACTION_MOVE: any movement at all sets the flag. The tap test on release ignores it,
            // so the flag stays set unless that test finds the list at the bottom.
            case 2:
                activity.setScrollUserScrolled$app_release(true);
                return false;
            default:
                return false;
        }
    }

    /**
     * Views are created in order and each is stored on the activity as soon as it exists. The
     * strip-ready flag is set only at the very end.
     */
    public static final void setupRootLayout(final MainActivity activity) {
        MainRootLayout main = new MainRootLayout(activity);
        main.setBackgroundColor(0);
        activity.setRoot$app_release(main);
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setBackgroundColor(0);
        activity.setBgLayer$app_release(frameLayout);
        // The background layer goes in at index 0 and fills the root (MATCH_PARENT both ways), so
        // anything added to the root afterwards draws above it.
        activity.getRoot$app_release().addView(activity.getBgLayer$app_release(), 0, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout linearLayout = new LinearLayout(activity);
        // Vertical orientation; the title bar and the status strip are stacked inside this column.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(0);
        activity.setMain$app_release(linearLayout);
        activity.getBgLayer$app_release().setClipToOutline(true);
        activity.getBgLayer$app_release().setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DrawerMotionKt.drawerRadiusPx(activity));
            }
        });
        activity.getMain$app_release().setClipToOutline(true);
        activity.getMain$app_release().setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
                // The main column's corner radius is the larger of the drawer radius and 20dp
                // scaled by mainSinkP. With a drawer radius of 0, 20dp equal to 60px and mainSinkP
                // of 0.5, the corners are 30px. The provider reads these values each time the
                // outline is rebuilt.
                float gesture = (float) DrawerMotionKt.drawerRadiusPx(activity);
                float filter = ((float) activity.dp$app_release(20)) * activity.getMainSinkP$app_release();
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Math.max(gesture, filter));
            }
        });
        LinearLayout linearLayout2 = new LinearLayout(activity);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setPadding(activity.dp$app_release(8), activity.dp$app_release(8), activity.dp$app_release(8), activity.dp$app_release(8));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Ui.INSTANCE.getBG());
        // Eight values give an x and a y radius for each of the four corners, so all corners are
        // rounded by 16dp.
        gradientDrawable.setCornerRadii(new float[]{(float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16)});
        // The drawable is kept on the activity as well as set as the title bar's background.
        activity.setTitleBarBg(gradientDrawable);
        linearLayout2.setBackground(gradientDrawable);
        // Icons and title line up on the bar's middle.
        linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
        activity.setTitleBar(linearLayout2);
        ViewGroup titleBar1 = activity.getTitleBar();
        ImageView imageView = new ImageView(activity);
        imageView.setColorFilter(Ui.INSTANCE.getTEXT());
        imageView.setPadding(activity.dp$app_release(12), activity.dp$app_release(8), activity.dp$app_release(12), activity.dp$app_release(8));
        imageView.setOnClickListener(v -> openDrawerFromMenu(activity, v));
        UiAnimKt.press(Ui.INSTANCE, imageView);
        // The menu icon image is set in a posted task, so it is applied on a later pass of the UI
        // thread.
        imageView.post(() -> setMenuIconImage(imageView));
        titleBar1.addView(imageView);
        ViewGroup titleBar6 = activity.getTitleBar();
        TextView textView = new TextView(activity);
        textView.setText(TitleConfig.INSTANCE.mainTitle());
        textView.setTextSize(16.0f);
        // Style 1 makes the title bold on its current typeface.
        textView.setTypeface(textView.getTypeface(), 1);
        textView.setTextColor(Ui.INSTANCE.getTEXT());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 makes the title take all the bar's width left over by the
        // icons, which pushes the voice and gauge icons to the right end.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        textView.setOnClickListener(v -> openAppearance(activity, v));
        UiAnimKt.press(Ui.INSTANCE, textView);
        activity.setMainTitleText$app_release(textView);
        titleBar6.addView(textView);
        final ImageView imageView2 = new ImageView(activity);
        imageView2.setColorFilter(Ui.INSTANCE.getTEXT());
        imageView2.setPadding(activity.dp$app_release(12), activity.dp$app_release(8), activity.dp$app_release(12), activity.dp$app_release(8));
        imageView2.setOnClickListener(v -> toggleVoiceAuto(activity, imageView2, v));
        Ui ui = Ui.INSTANCE;
        UiAnimKt.press(ui, imageView2);
        // The voice icon's first image is posted too, and it reflects the saved setting at the
        // time the post runs.
        imageView2.post(() -> syncVoiceIcon(imageView2, activity));
        activity.getTitleBar().addView(imageView2);
        // The observer keeps the voice icon's pulse and image in step with VoiceState changes.
        VoiceState.INSTANCE.observe(new VoiceIconObserver(imageView2, activity));
        ViewGroup titleBar2 = activity.getTitleBar();
        ImageView imageView3 = new ImageView(activity);
        imageView3.setColorFilter(ui.getTEXT());
        imageView3.setPadding(activity.dp$app_release(12), activity.dp$app_release(8), activity.dp$app_release(12), activity.dp$app_release(8));
        imageView3.setOnClickListener(v -> toggleTokenPanelFromMenu(activity, v));
        UiAnimKt.press(ui, imageView3);
        imageView3.post(() -> setGaugeIconImage(imageView3));
        titleBar2.addView(imageView3);
        activity.getMain$app_release().addView(activity.getTitleBar());
        LinearLayout linearLayout3 = new LinearLayout(activity);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout3.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout3.setPadding(activity.dp$app_release(12), 0, 0, 0);
        // The strip starts GONE; nothing in this method shows it.
        linearLayout3.setVisibility(View.GONE);
        activity.setStatusWrap$app_release(linearLayout3);
        View view = new View(activity);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        // An oval of 4dp square makes a small round dot.
        gradientDrawable2.setShape(GradientDrawable.OVAL);
        gradientDrawable2.setColor(Ui.INSTANCE.getSUB());
        view.setBackground(gradientDrawable2);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(activity.dp$app_release(4), activity.dp$app_release(4));
        layoutParams.rightMargin = activity.dp$app_release(8);
        view.setLayoutParams(layoutParams);
        activity.setStatusDot$app_release(view);
        activity.getStatusWrap$app_release().addView(view);
        TextView textView2 = new TextView(activity);
        textView2.setTextSize(11.0f);
        textView2.setTextColor(Ui.INSTANCE.getSUB());
        textView2.setSingleLine(true);
        // The model label keeps its start and end and clips the middle once it passes 200dp.
        textView2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView2.setLetterSpacing(0.02f);
        textView2.setMaxWidth(activity.dp$app_release(200));
        textView2.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        // The model label, the context label and the gauge icon all run the same token panel
        // toggle.
        textView2.setOnClickListener(v -> toggleTokenPanelFromTitle(activity, v));
        UiAnimKt.press(Ui.INSTANCE, textView2);
        activity.setStatusModel$app_release(textView2);
        activity.getStatusWrap$app_release().addView(activity.getStatusModel$app_release());
        TextView textView3 = new TextView(activity);
        textView3.setTextSize(11.0f);
        textView3.setTextColor(Ui.INSTANCE.getSUB());
        textView3.setSingleLine(true);
        textView3.setLetterSpacing(0.02f);
        textView3.setPadding(activity.dp$app_release(8), 0, 0, 0);
        textView3.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        textView3.setOnClickListener(v -> toggleTokenPanelFromText(activity, v));
        UiAnimKt.press(Ui.INSTANCE, textView3);
        activity.setStatusCtx$app_release(textView3);
        activity.getStatusWrap$app_release().addView(activity.getStatusCtx$app_release());
        TextView textView4 = new TextView(activity);
        textView4.setTextSize(11.0f);
        textView4.setTextColor(Ui.INSTANCE.getSUB());
        textView4.setSingleLine(true);
        textView4.setEllipsize(TextUtils.TruncateAt.END);
        // The browser action label starts GONE and, with weight 1, fills whatever width of the
        // strip the model and context labels leave.
        textView4.setVisibility(View.GONE);
        textView4.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        activity.setBrowserActionText$app_release(textView4);
        activity.getStatusWrap$app_release().addView(textView4);
        // Set only after every status view above has been created and stored.
        activity.setStatusStripReady$app_release(true);
    }

    private static final void openAppearance(MainActivity activity, View view) {
        Intent intent = new Intent(activity, AppearanceActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Flips the saved auto-voice setting, then updates the icon and shows a toast for the new
     * state.
     */
    public static final void toggleVoiceAuto(MainActivity activity, ImageView voiceIcon, View view) {
        VoiceConfig voiceConfig = VoiceConfig.INSTANCE;
        boolean enabled = voiceConfig.enabled(activity);
        voiceConfig.setEnabled(activity, !enabled);
        // Speech in progress is stopped only when auto-voice is being turned off; the pulse is
        // stopped in both directions.
        if (enabled) {
            VoiceSpeaker.INSTANCE.stop();
        }
        VoicePulse.INSTANCE.stop(voiceIcon);
        voiceIcon.setImageResource(!enabled ? R.drawable.ic_voice_on : R.drawable.ic_voice_off);
        Toast.makeText(activity, activity.getString(!enabled ? R.string.voice_auto_on : R.string.voice_auto_off), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the icon from the saved setting alone, without touching the pulse.
     */
    public static final void syncVoiceIcon(ImageView voiceIcon, MainActivity activity) {
        voiceIcon.setImageResource(VoiceConfig.INSTANCE.enabled(activity) ? R.drawable.ic_voice_on : R.drawable.ic_voice_off);
    }

    private static final void toggleTokenPanelFromMenu(MainActivity activity, View view) {
        MainUiTokenKt.toggleTokenPanel(activity);
    }

    public static final void setGaugeIconImage(ImageView gaugeIcon) {
        gaugeIcon.setImageResource(R.drawable.lucide_gauge);
    }

    private static final void toggleTokenPanelFromTitle(MainActivity activity, View view) {
        MainUiTokenKt.toggleTokenPanel(activity);
    }

    private static final void toggleTokenPanelFromText(MainActivity activity, View view) {
        MainUiTokenKt.toggleTokenPanel(activity);
    }

    private static final void openDrawerFromMenu(MainActivity activity, View view) {
        MainUiDrawerKt.openDrawer(activity);
    }

    public static final void setMenuIconImage(ImageView menuIcon) {
        menuIcon.setImageResource(R.drawable.ic_menu);
    }
}
