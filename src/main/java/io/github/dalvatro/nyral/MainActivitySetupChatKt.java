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
import android.graphics.Typeface;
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
        FrameLayout bgLayer = new FrameLayout(activity);
        bgLayer.setBackgroundColor(0);
        activity.setBgLayer$app_release(bgLayer);
        // The background layer goes in at index 0 and fills the root (MATCH_PARENT both ways), so
        // anything added to the root afterwards draws above it.
        activity.getRoot$app_release().addView(activity.getBgLayer$app_release(), 0, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout mainColumn = new LinearLayout(activity);
        // Vertical orientation; the title bar and the status strip are stacked inside this column.
        mainColumn.setOrientation(LinearLayout.VERTICAL);
        mainColumn.setBackgroundColor(0);
        activity.setMain$app_release(mainColumn);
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
        LinearLayout titleBar = new LinearLayout(activity);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setPadding(activity.dp$app_release(8), activity.dp$app_release(8), activity.dp$app_release(8), activity.dp$app_release(8));
        GradientDrawable titleBarBg = new GradientDrawable();
        titleBarBg.setColor(Ui.INSTANCE.getBG());
        // Eight values give an x and a y radius for each of the four corners, so all corners are
        // rounded by 16dp.
        titleBarBg.setCornerRadii(new float[]{(float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16), (float) activity.dp$app_release(16)});
        // The drawable is kept on the activity as well as set as the title bar's background.
        activity.setTitleBarBg(titleBarBg);
        titleBar.setBackground(titleBarBg);
        // Icons and title line up on the bar's middle.
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        activity.setTitleBar(titleBar);
        ImageView menuIcon = new ImageView(activity);
        menuIcon.setColorFilter(Ui.INSTANCE.getTEXT());
        menuIcon.setPadding(activity.dp$app_release(12), activity.dp$app_release(8), activity.dp$app_release(12), activity.dp$app_release(8));
        menuIcon.setOnClickListener(v -> openDrawerFromMenu(activity, v));
        UiAnimKt.press(Ui.INSTANCE, menuIcon);
        // The menu icon image is set in a posted task, so it is applied on a later pass of the UI
        // thread.
        menuIcon.post(() -> setMenuIconImage(menuIcon));
        activity.getTitleBar().addView(menuIcon);
        TextView titleText = new TextView(activity);
        titleText.setText(TitleConfig.INSTANCE.mainTitle());
        titleText.setTextSize(16.0f);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        titleText.setTextColor(Ui.INSTANCE.getTEXT());
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 makes the title take all the bar's width left over by the
        // icons, which pushes the voice and gauge icons to the right end.
        titleText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        titleText.setOnClickListener(v -> openAppearance(activity, v));
        UiAnimKt.press(Ui.INSTANCE, titleText);
        activity.setMainTitleText$app_release(titleText);
        activity.getTitleBar().addView(titleText);
        final ImageView voiceIcon = new ImageView(activity);
        voiceIcon.setColorFilter(Ui.INSTANCE.getTEXT());
        voiceIcon.setPadding(activity.dp$app_release(12), activity.dp$app_release(8), activity.dp$app_release(12), activity.dp$app_release(8));
        voiceIcon.setOnClickListener(v -> toggleVoiceAuto(activity, voiceIcon, v));
        UiAnimKt.press(Ui.INSTANCE, voiceIcon);
        // The voice icon's first image is posted too, and it reflects the saved setting at the
        // time the post runs.
        voiceIcon.post(() -> syncVoiceIcon(voiceIcon, activity));
        activity.getTitleBar().addView(voiceIcon);
        // The observer keeps the voice icon's pulse and image in step with VoiceState changes.
        VoiceState.INSTANCE.observe(new VoiceIconObserver(voiceIcon, activity));
        ImageView gaugeIcon = new ImageView(activity);
        gaugeIcon.setColorFilter(Ui.INSTANCE.getTEXT());
        gaugeIcon.setPadding(activity.dp$app_release(12), activity.dp$app_release(8), activity.dp$app_release(12), activity.dp$app_release(8));
        gaugeIcon.setOnClickListener(v -> toggleTokenPanelFromMenu(activity, v));
        UiAnimKt.press(Ui.INSTANCE, gaugeIcon);
        gaugeIcon.post(() -> setGaugeIconImage(gaugeIcon));
        activity.getTitleBar().addView(gaugeIcon);
        activity.getMain$app_release().addView(activity.getTitleBar());
        LinearLayout statusWrap = new LinearLayout(activity);
        statusWrap.setOrientation(LinearLayout.HORIZONTAL);
        statusWrap.setGravity(Gravity.CENTER_VERTICAL);
        statusWrap.setPadding(activity.dp$app_release(12), 0, 0, 0);
        // The strip starts GONE; nothing in this method shows it.
        statusWrap.setVisibility(View.GONE);
        activity.setStatusWrap$app_release(statusWrap);
        View statusDot = new View(activity);
        GradientDrawable dotBg = new GradientDrawable();
        // An oval of 4dp square makes a small round dot.
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(Ui.INSTANCE.getSUB());
        statusDot.setBackground(dotBg);
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(activity.dp$app_release(4), activity.dp$app_release(4));
        dotLp.rightMargin = activity.dp$app_release(8);
        statusDot.setLayoutParams(dotLp);
        activity.setStatusDot$app_release(statusDot);
        activity.getStatusWrap$app_release().addView(statusDot);
        TextView statusModel = new TextView(activity);
        statusModel.setTextSize(11.0f);
        statusModel.setTextColor(Ui.INSTANCE.getSUB());
        statusModel.setSingleLine(true);
        // The model label keeps its start and end and clips the middle once it passes 200dp.
        statusModel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        statusModel.setLetterSpacing(0.02f);
        statusModel.setMaxWidth(activity.dp$app_release(200));
        statusModel.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        // The model label, the context label and the gauge icon all run the same token panel
        // toggle.
        statusModel.setOnClickListener(v -> toggleTokenPanelFromTitle(activity, v));
        UiAnimKt.press(Ui.INSTANCE, statusModel);
        activity.setStatusModel$app_release(statusModel);
        activity.getStatusWrap$app_release().addView(activity.getStatusModel$app_release());
        TextView statusCtx = new TextView(activity);
        statusCtx.setTextSize(11.0f);
        statusCtx.setTextColor(Ui.INSTANCE.getSUB());
        statusCtx.setSingleLine(true);
        statusCtx.setLetterSpacing(0.02f);
        statusCtx.setPadding(activity.dp$app_release(8), 0, 0, 0);
        statusCtx.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        statusCtx.setOnClickListener(v -> toggleTokenPanelFromText(activity, v));
        UiAnimKt.press(Ui.INSTANCE, statusCtx);
        activity.setStatusCtx$app_release(statusCtx);
        activity.getStatusWrap$app_release().addView(activity.getStatusCtx$app_release());
        TextView browserActionText = new TextView(activity);
        browserActionText.setTextSize(11.0f);
        browserActionText.setTextColor(Ui.INSTANCE.getSUB());
        browserActionText.setSingleLine(true);
        browserActionText.setEllipsize(TextUtils.TruncateAt.END);
        // The browser action label starts GONE and, with weight 1, fills whatever width of the
        // strip the model and context labels leave.
        browserActionText.setVisibility(View.GONE);
        browserActionText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        activity.setBrowserActionText$app_release(browserActionText);
        activity.getStatusWrap$app_release().addView(browserActionText);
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
