/*
 * Builds and maintains the streaming AI reply bubble and its waiting indicator for an
 * AiBubbleHolder. createStreamingBox installs a fresh bubble box on the holder, plus an inner
 * content column in chat mode, and addChatBubble routes later rows into whichever of those exists.
 * The waiting indicator is a row with a blinking skull, three dots and an elapsed-time label,
 * built by makeDotsRow. It lives as the holder's loading row before any content and as its body
 * dots once content starts. The holder's dotsTimer, dotsStartMs, pendingToolLabel, blinkRunnable
 * and dotsTicker are shared state that several of these functions read, post and reset.
 */
package io.github.dalvatro.nyral;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.text.StringsKt;

public final class AiBubbleLoadingKt {
    /**
     * True whenever the app is not in chat mode, whatever the holder's state.
     */
    public static final boolean agentWideBody(AiBubbleHolder $this$agentWideBody) {
        return !ModeConfig.INSTANCE.chatMode();
    }

    /**
     * Places a row in the current bubble and returns the view actually added, which callers store
     * so they can detach it later. In chat mode the row goes straight into the content column when
     * createStreamingBox made one. Otherwise it is wrapped by chatWrap, and the wrapper is
     * returned even when there is no bubble box to hold it. Outside chat mode the row itself goes
     * into the bubble box, or stays unattached when that is null.
     */
    public static final View addChatBubble(AiBubbleHolder $this$addChatBubble, View row) {
        // Null in, null out; nothing is added.
        if (row == null) {
            return null;
        }
        if (ModeConfig.INSTANCE.chatMode()) {
            ViewGroup $this$addChatBubble_u24lambda_u243 = $this$addChatBubble.getContentCol$app_release();
            if ($this$addChatBubble_u24lambda_u243 != null) {
                $this$addChatBubble_u24lambda_u243.addView(row);
                return row;
            }
            View wrap = MainActivityBubblesKt.chatWrap($this$addChatBubble.getHost$app_release(), row, false);
            ViewGroup bubbleBox = $this$addChatBubble.getBubbleBox$app_release();
            if (bubbleBox != null) {
                bubbleBox.addView(wrap);
            }
            return wrap;
        }
        ViewGroup bubbleBox2 = $this$addChatBubble.getBubbleBox$app_release();
        if (bubbleBox2 != null) {
            bubbleBox2.addView(row);
        }
        return row;
    }

    /**
     * Starts a new reply bubble. The box is stored as the holder's bubble box before enterBubble
     * runs and before any row is added, so addChatBubble has a target. Adding the header before
     * the content column keeps the header above the content inside the box.
     */
    public static final LinearLayout createStreamingBox(final AiBubbleHolder $this$createStreamingBox) {
        $this$createStreamingBox.setMaxW$app_release($this$createStreamingBox.getHost$app_release().chatMaxW$app_release());
        LinearLayout box = new LinearLayout($this$createStreamingBox.getHost$app_release());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClipChildren(false);
        // Chat mode sizes the box to its content (-2), other modes stretch it to the parent's
        // width (-1); height always wraps.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ModeConfig.INSTANCE.chatMode() ? -2 : -1, -2);
        lp.gravity = 8388611;
        lp.topMargin = $this$createStreamingBox.getHost$app_release().dp$app_release(8);
        box.setLayoutParams(lp);
        $this$createStreamingBox.setBubbleBox$app_release(box);
        MainActivityChatAppendKt.enterBubble($this$createStreamingBox.getHost$app_release(), box);
        ChatRow.Streaming streamingRow = $this$createStreamingBox.getHost$app_release().getSession$app_release().getStreamingRow();
        // The "Nyral" header with the current time is added only when the session has a streaming
        // row and chatGroupStart returns true for it.
        if (streamingRow != null && MainActivityRowsKt.chatGroupStart($this$createStreamingBox.getHost$app_release(), streamingRow)) {
            box.addView(MainActivityRowsKt.chatMsgHeader($this$createStreamingBox.getHost$app_release(), "Nyral", System.currentTimeMillis(), false));
        }
        if (ModeConfig.INSTANCE.chatMode()) {
            LinearLayout contentCol = new LinearLayout($this$createStreamingBox.getHost$app_release());
            contentCol.setOrientation(LinearLayout.VERTICAL);
            contentCol.setClipChildren(false);
            // The content column is capped at chatMaxW, the same width stored as maxW above, and
            // only its chatWrap wrapper is added to the box.
            contentCol.setLayoutParams(new LinearLayout.LayoutParams($this$createStreamingBox.getHost$app_release().chatMaxW$app_release(), -2));
            $this$createStreamingBox.setContentCol$app_release(contentCol);
            box.addView(MainActivityBubblesKt.chatWrap($this$createStreamingBox.getHost$app_release(), contentCol, false));
        }
        // Cancels any ticker left from an earlier bubble and clears the timer view and start time,
        // so the next indicator counts from zero instead of continuing the previous clock.
        stopDotsTimer($this$createStreamingBox);
        $this$createStreamingBox.setDotsTimer$app_release(null);
        $this$createStreamingBox.setDotsStartMs$app_release(0L);
        return box;
    }

    /**
     * Makes sure the reply body shows a waiting indicator; calling it again while body dots exist
     * does nothing.
     */
    public static final void ensureBodyDots(AiBubbleHolder $this$ensureBodyDots) {
        if ($this$ensureBodyDots.getBodyDots$app_release() != null) {
            return;
        }
        boolean takeOverLoading = false;
        ArrayList<AiBubbleHolder.ContentBlock> $this$any$iv = $this$ensureBodyDots.getContentBlocks$app_release();
        // If any content block already has a view, real content is on screen and no indicator is
        // added.
        if (!$this$any$iv.isEmpty()) {
            Iterator<AiBubbleHolder.ContentBlock> it = $this$any$iv.iterator();
            while (it.hasNext()) {
                AiBubbleHolder.ContentBlock it2 = it.next();
                if (it2.getView() != null) {
                    takeOverLoading = true;
                    break;
                }
            }
        }
        if (takeOverLoading) {
            return;
        }
        // An existing loading row is moved over to become the body dots instead of building a
        // second row. startDotsTimer keeps a start time that is already set, so the counter
        // continues rather than restarting.
        if ($this$ensureBodyDots.getLoadingRow$app_release() != null) {
            $this$ensureBodyDots.setBodyDots$app_release($this$ensureBodyDots.getLoadingRow$app_release());
            $this$ensureBodyDots.setLoadingRow$app_release(null);
            startDotsTimer($this$ensureBodyDots);
            return;
        }
        // With no row to reuse, a fresh one is built and attached through addChatBubble; in chat
        // mode without a content column the stored view is the chatWrap wrapper, not the row.
        // makeDotsRow has already started the timer and set the start time, so this second
        // startDotsTimer call only reposts the ticker.
        $this$ensureBodyDots.setBodyDots$app_release(addChatBubble($this$ensureBodyDots, makeDotsRow($this$ensureBodyDots)));
        startDotsTimer($this$ensureBodyDots);
    }

    /**
     * Detaches the body dots from whatever parent holds them and fully resets the timer state, so
     * a later ensureBodyDots builds and times a new row from zero.
     */
    public static final void removeBodyDots(AiBubbleHolder $this$removeBodyDots) {
        View row = $this$removeBodyDots.getBodyDots$app_release();
        if (row != null) {
            ViewParent parent = row.getParent();
            ViewGroup parent2 = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (parent2 != null) {
                parent2.removeView(row);
            }
        }
        $this$removeBodyDots.setBodyDots$app_release(null);
        stopDotsTimer($this$removeBodyDots);
        $this$removeBodyDots.setDotsTimer$app_release(null);
        $this$removeBodyDots.setDotsStartMs$app_release(0L);
    }

    /**
     * Shows the pre-content loading row only while there is no loading row yet and no content
     * block at all.
     */
    public static final void showLoading(AiBubbleHolder $this$showLoading) {
        if ($this$showLoading.getLoadingRow$app_release() != null || !$this$showLoading.getContentBlocks$app_release().isEmpty()) {
            return;
        }
        $this$showLoading.setLoadingAnim$app_release(null);
        $this$showLoading.setLoadingRow$app_release(addChatBubble($this$showLoading, makeDotsRow($this$showLoading)));
        // Because of the guard above, the logged block count is always 0.
        Log.i("Nyral", "startLoading blocks=" + $this$showLoading.getContentBlocks$app_release().size());
    }

    /**
     * Formats elapsed milliseconds with elapsed_sec under a minute and elapsed_min otherwise, and
     * clamps negative input to 0 seconds. Example: 125000 ms is 125 s, which gives minutes 2 and
     * seconds 5 padded to "05". 59999 ms is 59 s and uses elapsed_sec.
     */
    public static final String elapsedText(AiBubbleHolder $this$elapsedText, long ms) {
        long s = ms / 1000;
        long j = 0;
        if (s >= 0) {
            j = s;
        }
        long sec = j;
        Context context = $this$elapsedText.getHost$app_release();
        String string;
        if (sec < 60) {
            string = context.getString(R.string.elapsed_sec, sec);
        } else {
            // Seconds part is left-padded with zeros to two digits.
            String secPart = String.valueOf(sec % 60);
            StringBuilder padded = new StringBuilder(2);
            for (int i = secPart.length(); i < 2; i++) {
                padded.append('0');
            }
            padded.append(secPart);
            string = context.getString(R.string.elapsed_min, Long.valueOf(sec / 60), padded.toString());
        }
        return string;
    }

    /**
     * Measures uptime since dotsStartMs. While the start is still 0 the difference is about zero,
     * and elapsedText clamps any negative result to 0. When a pending tool label is set, the
     * label, a middle-dot separator and the elapsed text are concatenated for the result.
     */
    public static final String dotsText(AiBubbleHolder $this$dotsText) {
        long SystemClock_uptimeMillis = SystemClock.uptimeMillis();
        String elapsed = elapsedText($this$dotsText, SystemClock_uptimeMillis - ($this$dotsText.getDotsStartMs$app_release() == 0 ? SystemClock.uptimeMillis() : $this$dotsText.getDotsStartMs$app_release()));
        String label = $this$dotsText.getPendingToolLabel$app_release();
        if (label == null) {
            return elapsed;
        }
        return label + " \u00B7 " + elapsed;
    }

    /**
     * Starts or refreshes the once-a-second label update. The start time is recorded only when it
     * is 0 (unset), so later calls keep counting from the first. The pending ticker is removed
     * from both the UI handler and the timer view before a single new post, so repeated calls
     * never leave two tickers queued.
     */
    public static final void startDotsTimer(AiBubbleHolder $this$startDotsTimer) {
        if ($this$startDotsTimer.getDotsStartMs$app_release() == 0) {
            $this$startDotsTimer.setDotsStartMs$app_release(SystemClock.uptimeMillis());
        }
        $this$startDotsTimer.getUiHandler$app_release().removeCallbacks($this$startDotsTimer.getDotsTicker$app_release());
        TextView timer = $this$startDotsTimer.getDotsTimer$app_release();
        // Without a timer view nothing is posted, although the start time has already been
        // recorded.
        if (timer == null) {
            return;
        }
        timer.setText(dotsText($this$startDotsTimer));
        timer.removeCallbacks($this$startDotsTimer.getDotsTicker$app_release());
        // An attached view posts through the holder's UI handler; a detached one posts through the
        // view itself, whose queue runs once it attaches.
        if (timer.isAttachedToWindow()) {
            $this$startDotsTimer.getUiHandler$app_release().postDelayed($this$startDotsTimer.getDotsTicker$app_release(), 1000);
        } else {
            timer.postDelayed($this$startDotsTimer.getDotsTicker$app_release(), 1000);
        }
    }

    /**
     * Cancels the ticker on both queues it may have been posted to, but keeps the timer view and
     * start time; callers that need a full reset clear those as well.
     */
    public static final void stopDotsTimer(AiBubbleHolder $this$stopDotsTimer) {
        $this$stopDotsTimer.getUiHandler$app_release().removeCallbacks($this$stopDotsTimer.getDotsTicker$app_release());
        TextView timer = $this$stopDotsTimer.getDotsTimer$app_release();
        if (timer != null) {
            timer.removeCallbacks($this$stopDotsTimer.getDotsTicker$app_release());
        }
    }

    /**
     * Tears down the loading row: detaches it, cancels its animator and blink runnable, and stops
     * the ticker. Unlike removeBodyDots, it leaves dotsTimer and dotsStartMs as they are.
     */
    public static final void stopLoading(AiBubbleHolder $this$stopLoading) {
        View row = $this$stopLoading.getLoadingRow$app_release();
        if (row != null) {
            ViewParent parent = row.getParent();
            ViewGroup parent2 = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (parent2 != null) {
                parent2.removeView(row);
            }
        }
        $this$stopLoading.setLoadingRow$app_release(null);
        ValueAnimator valueAnimator = $this$stopLoading.getLoadingAnim$app_release();
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        $this$stopLoading.setLoadingAnim$app_release(null);
        Runnable blinkRunnable = $this$stopLoading.getBlinkRunnable$app_release();
        if (blinkRunnable != null) {
            $this$stopLoading.getUiHandler$app_release().removeCallbacks(blinkRunnable);
        }
        $this$stopLoading.setBlinkRunnable$app_release(null);
        stopDotsTimer($this$stopLoading);
    }

    /**
     * Builds the waiting row from a skull image at child index 0, three dots and an elapsed-time
     * label. It also registers the blink runnable and timer view on the holder and starts both
     * timers, so they run from creation, even before the row is attached.
     */
    public static final LinearLayout makeDotsRow(final AiBubbleHolder $this$makeDotsRow) {
        final LinearLayout row = new LinearLayout($this$makeDotsRow.getHost$app_release());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight($this$makeDotsRow.getHost$app_release().dp$app_release(26));
        row.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        ImageView skull = new ImageView($this$makeDotsRow.getHost$app_release());
        skull.setImageResource(R.drawable.ic_skull_wait);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams($this$makeDotsRow.getHost$app_release().dp$app_release(20), $this$makeDotsRow.getHost$app_release().dp$app_release(20));
        lp.rightMargin = $this$makeDotsRow.getHost$app_release().dp$app_release(5);
        skull.setLayoutParams(lp);
        row.addView(skull);
        // Alternates the skull between its open and blinking frames while the row stays attached.
        Runnable blink = new Runnable() {
            private boolean closed;

            public final boolean getClosed() {
                return this.closed;
            }

            @Override
            public void run() {
                // The runnable finds the skull as child 0, so the skull must remain the first
                // child added to the row.
                View view = row.getChildAt(0);
                ImageView skull2 = view instanceof ImageView ? (ImageView) view : null;
                if (skull2 == null) {
                    return;
                }
                // Once the skull leaves the window, the blink loop ends and the holder drops the
                // runnable instead of reposting it.
                if (!skull2.isAttachedToWindow()) {
                    $this$makeDotsRow.setBlinkRunnable$app_release(null);
                    return;
                }
                // The closed frame shows for 160 ms, then the open frame for 2400 ms; because the
                // first post waits 2400 ms, the first blink comes 2.4 s after creation.
                boolean wasClosed = this.closed;
                this.closed = !wasClosed;
                skull2.setImageResource(!wasClosed ? R.drawable.ic_skull_wait_blink : R.drawable.ic_skull_wait);
                $this$makeDotsRow.getUiHandler$app_release().postDelayed(this, this.closed ? 160 : 2400);
            }

            public final void setClosed(boolean z) {
                this.closed = z;
            }
        };
        $this$makeDotsRow.setBlinkRunnable$app_release(blink);
        $this$makeDotsRow.getUiHandler$app_release().postDelayed(blink, 2400);
        // Dots are 6 dp circles in the THINK_TEXT colour, and only the second and third get a 4 dp
        // left margin, so gaps fall only between dots.
        for (int styledCol = 0; styledCol < 3; styledCol++) {
            View dot = new View($this$makeDotsRow.getHost$app_release());
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(AiBubbleHolderKt.getTHINK_TEXT());
            dot.setBackground(dotBg);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams($this$makeDotsRow.getHost$app_release().dp$app_release(6), $this$makeDotsRow.getHost$app_release().dp$app_release(6));
            if (styledCol > 0) {
                dlp.leftMargin = $this$makeDotsRow.getHost$app_release().dp$app_release(4);
            }
            dot.setLayoutParams(dlp);
            row.addView(dot);
        }
        TextView timer = new TextView($this$makeDotsRow.getHost$app_release());
        timer.setText($this$makeDotsRow.getHost$app_release().getString(R.string.elapsed_zero));
        timer.setTextSize(2, 11.0f);
        timer.setTextColor(AiBubbleHolderKt.getTHINK_TEXT());
        timer.setIncludeFontPadding(false);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
        lp2.leftMargin = $this$makeDotsRow.getHost$app_release().dp$app_release(8);
        timer.setLayoutParams(lp2);
        row.addView(timer);
        // The timer view must be stored before startDotsTimer runs, because that function returns
        // early without one. It replaces any timer view held from an earlier row.
        $this$makeDotsRow.setDotsTimer$app_release(timer);
        startDotsTimer($this$makeDotsRow);
        return row;
    }

    /**
     * Puts the name of the tool being prepared into the timer label. It proceeds only when every
     * content block is done, or when there are none; any block still open makes it return with no
     * change.
     */
    public static final void showToolPending(AiBubbleHolder $this$showToolPending, String name, int argsChars) {
        boolean actives = true;
        ArrayList<AiBubbleHolder.ContentBlock> $this$any$iv = $this$showToolPending.getContentBlocks$app_release();
        if (!$this$any$iv.isEmpty()) {
            Iterator<AiBubbleHolder.ContentBlock> it = $this$any$iv.iterator();
            while (it.hasNext()) {
                if (!it.next().getDone()) {
                    actives = false;
                    break;
                }
            }
        }
        if (!actives) {
            return;
        }
        // Argument size is shown in whole KiB from 1024 chars up. 2500 chars gives 2 and the
        // tool_generating_kb string; 900 chars gives 0 and plain tool_generating.
        int kb = argsChars / 1024;
        // When the name is blank, the tool_params string is shown in its place.
        String shown = StringsKt.isBlank(name) ? $this$showToolPending.getHost$app_release().getString(R.string.tool_params) : name;
        $this$showToolPending.setPendingToolLabel$app_release(kb >= 1 ? $this$showToolPending.getHost$app_release().getString(R.string.tool_generating_kb, shown, Integer.valueOf(kb)) : $this$showToolPending.getHost$app_release().getString(R.string.tool_generating, shown));
        // With no timer view yet, showLoading is tried to create one. It does nothing when a
        // loading row or content already exists, and the function then returns below without a
        // timer.
        if ($this$showToolPending.getDotsTimer$app_release() == null) {
            showLoading($this$showToolPending);
        }
        TextView timer = $this$showToolPending.getDotsTimer$app_release();
        if (timer == null) {
            return;
        }
        // Updates the label at once and restarts the one-second ticker. Unlike startDotsTimer, it
        // removes the pending ticker only from the UI handler and never touches the start time.
        timer.setText(dotsText($this$showToolPending));
        $this$showToolPending.getUiHandler$app_release().removeCallbacks($this$showToolPending.getDotsTicker$app_release());
        if (timer.isAttachedToWindow()) {
            $this$showToolPending.getUiHandler$app_release().postDelayed($this$showToolPending.getDotsTicker$app_release(), 1000);
        } else {
            timer.postDelayed($this$showToolPending.getDotsTicker$app_release(), 1000);
        }
    }

    /**
     * Drops the tool label and rewrites the timer text right away so the label does not stay until
     * the next tick; it does nothing when no label is set.
     */
    public static final void clearToolPending(AiBubbleHolder $this$clearToolPending) {
        if ($this$clearToolPending.getPendingToolLabel$app_release() == null) {
            return;
        }
        $this$clearToolPending.setPendingToolLabel$app_release(null);
        TextView timer = $this$clearToolPending.getDotsTimer$app_release();
        if (timer == null) {
            return;
        }
        timer.setText(dotsText($this$clearToolPending));
    }

    /**
     * Acts only when the body dots are the first child of their parent. It then sets v's top
     * margin so that margin plus v's top padding equals 12 dp. With 4 dp padding the margin
     * becomes 8 dp, and padding above 12 dp gives a negative margin. Views whose params are not
     * LinearLayout params are left alone.
     */
    public static final void alignBodyFirstRow(AiBubbleHolder $this$alignBodyFirstRow, View v) {
        View row = $this$alignBodyFirstRow.getBodyDots$app_release();
        if (row == null) {
            return;
        }
        ViewParent parent = row.getParent();
        ViewGroup parent2 = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (parent2 == null || parent2.indexOfChild(row) != 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        LinearLayout.LayoutParams lp = layoutParams instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) layoutParams : null;
        if (lp == null) {
            return;
        }
        lp.topMargin = $this$alignBodyFirstRow.getHost$app_release().dp$app_release(12) - v.getPaddingTop();
    }

    /**
     * The liveTicking flag stops repeated calls from queueing more than one liveTick, and the
     * first run comes 200 ms later. The flag is never cleared here.
     */
    public static final void startLiveTick(AiBubbleHolder $this$startLiveTick) {
        if ($this$startLiveTick.getLiveTicking$app_release()) {
            return;
        }
        $this$startLiveTick.setLiveTicking$app_release(true);
        $this$startLiveTick.getUiHandler$app_release().postDelayed($this$startLiveTick.getLiveTick$app_release(), 200);
    }

    /**
     * Uses the thinking text from tailStart onward when tailStart lies in 1..length; 0 or an
     * out-of-range value uses the whole text. For example, length 10 with tailStart 4 takes
     * characters 4 to 9. If the trimmed tail is empty, the whole text is trimmed
     * instead.
     */
    public static final String tailThinking(AiBubbleHolder $this$tailThinking, AiBubbleHolder.ThinkingBlock b) {
        int length = b.getText().length();
        int tailStart = b.getTailStart();
        String tail = (1 <= tailStart && tailStart <= length) ? b.getText().substring(b.getTailStart()) : b.getText().toString();
        String clipped = StringsKt.trim(tail).toString();
        if (clipped.length() == 0) {
            String $this$fold_u24lambda_u2432 = b.getText().toString();
            clipped = StringsKt.trim($this$fold_u24lambda_u2432).toString();
        }
        return clipped;
    }
}
