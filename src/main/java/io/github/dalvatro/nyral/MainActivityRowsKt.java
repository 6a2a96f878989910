/*
 * Builds and rebinds the row views of the chat list from ChatRow values, and decides how each row
 * is styled and grouped. buildRowView makes a fresh view for any row type, while chatRowPoolType
 * and bindPooledView let the caller reuse an existing view by writing new content into it. A user
 * bubble gets tagged with the activity's pooled-bubble tag when it is built, and bindPooledView
 * later finds it again by that tag. chatGroupStart and chatMsgHeader together decide where a
 * name-and-time header opens a new run of messages from one side.
 */
package io.github.dalvatro.nyral;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class MainActivityRowsKt {
    /**
     * Tag set on every header row built below, so header rows can be found by tag among other
     * views.
     */
    public static final String MSG_HEADER_TAG = "nyral_msg_header";

    /**
     * Lays out a horizontal row with the name in bold and a smaller grey time after it. In chat
     * mode the row is indented 48dp from the start edge. A user name uses the TEXT colour and any
     * other name uses PRIMARY. A ts of 0 or below leaves the time view empty, so a header with no
     * known time shows only the name.
     */
    public static final View chatMsgHeader(MainActivity mainActivity, String name, long ts, boolean isUser) {
        LinearLayout row = new LinearLayout(mainActivity);
        row.setTag(MSG_HEADER_TAG);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-2, -2);
        rowLp.setMarginStart(ModeConfig.INSTANCE.chatMode() ? mainActivity.dp$app_release(48) : 0);
        rowLp.topMargin = mainActivity.dp$app_release(8);
        row.setLayoutParams(rowLp);
        TextView n = new TextView(mainActivity);
        n.setText(name);
        n.setTextSize(14.0f);
        n.setTypeface(Typeface.DEFAULT_BOLD);
        n.setTextColor(isUser ? Ui.INSTANCE.getTEXT() : Ui.INSTANCE.getPRIMARY());
        row.addView(n);
        TextView t = new TextView(mainActivity);
        t.setText(ts > 0 ? "  " + MainActivityHistoryKt.formatTimeTag(mainActivity, ts) : "");
        t.setTextSize(11.0f);
        t.setTextColor(Ui.INSTANCE.getSUB());
        row.addView(t);
        return (View) row;
    }

    /**
     * Maps a row to a reuse slot: a plain user message gives 0, Sys 2, Welcome 4 and AiRich 5. A
     * user message that fails isPoolableUserText, a TimeTag, and every other type give -1.
     */
    public static final int chatRowPoolType(MainActivity mainActivity, ChatRow row) {
        return row instanceof ChatRow.User ? isPoolableUserText(mainActivity, ((ChatRow.User) row).getContent()) ? 0 : -1 : row instanceof ChatRow.Sys ? 2 : row instanceof ChatRow.TimeTag ? -1 : row instanceof ChatRow.Welcome ? 4 : row instanceof ChatRow.AiRich ? 5 : -1;
    }

    /**
     * Returns false when any of the four bracketed markers passes the contains check against the
     * content, and true otherwise. Only such user text is given pool type 0.
     */
    public static final boolean isPoolableUserText(MainActivity mainActivity, String content) {
        return (kotlin.text.StringsKt.contains(content, "[视频:", false) || kotlin.text.StringsKt.contains(content, "[图片]", false) || kotlin.text.StringsKt.contains(content, "[音频]", false) || kotlin.text.StringsKt.contains(content, "[文件:", false)) ? false : true;
    }

    /**
     * Writes a row's content into a view that was built for the same pool type. Each branch checks
     * the view's class first and does nothing on a mismatch, so a wrong pairing leaves the view
     * unchanged instead of throwing.
     */
    public static final void bindPooledView(MainActivity mainActivity, View v, ChatRow row) {
        LinearLayout.LayoutParams tvLp;
        if (row instanceof ChatRow.User) {
            View findViewWithTag = v.findViewWithTag(mainActivity.getPOOLED_BUBBLE_TAG$app_release());
            if (findViewWithTag instanceof TextView) {
                TextView textView = (TextView) findViewWithTag;
                // Outside chat mode the cap is chatMaxW minus 24dp, but never less than 120dp. For
                // example, at density 3 with chatMaxW 300px, 300−72=228 is below 360, so the cap
                // becomes 360px.
                int cap = ModeConfig.INSTANCE.chatMode() ? mainActivity.chatMaxW$app_release() : Math.max(mainActivity.dp$app_release(120), mainActivity.chatMaxW$app_release() - mainActivity.dp$app_release(24));
                ChatRow.User content = (ChatRow.User) row;
                boolean longText = MainActivityLongTextKt.isLongUserText(mainActivity, content.getContent(), cap);
                textView.setText(longText ? MainActivityLongTextKt.longTextCard(mainActivity, content.getContent()) : MainActivityUserContentKt.renderUserContent(mainActivity, content.getContent()));
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    tvLp = (LinearLayout.LayoutParams) layoutParams;
                } else {
                    tvLp = null;
                }
                if (tvLp != null) {
                    // Text of up to 60 characters, and long text shown as a card, wrap their
                    // content. Anything else gets the fixed cap width, so an 80-character message
                    // is laid out at exactly cap pixels.
                    tvLp.width = (((ChatRow.User) row).getContent().length() <= 60 || longText) ? -2 : cap;
                    return;
                }
                return;
            }
            return;
        }
        if (row instanceof ChatRow.Sys) {
            if (v instanceof TextView) {
                ((TextView) v).setText(((ChatRow.Sys) row).getText());
                return;
            }
            return;
        }
        if (row instanceof ChatRow.TimeTag) {
            if (v instanceof TextView) {
                ((TextView) v).setText(((ChatRow.TimeTag) row).getText());
                return;
            }
            return;
        }
        if ((row instanceof ChatRow.AiRich) && (v instanceof LinearLayout)) {
            MainActivityRichBubbleKt.bindAiRichPooled(mainActivity, (LinearLayout) v, (ChatRow.AiRich) row);
        }
    }

    /**
     * Creates a new view for any row type. The tag on the user bubble is what bindPooledView
     * searches for when that view is reused.
     */
    public static final View buildRowView(MainActivity mainActivity, ChatRow row) {
        if (row instanceof ChatRow.User) {
            View bubble = MainActivityBubblesKt.bubble(mainActivity, ((ChatRow.User) row).getContent(), true);
            bubble.setTag(mainActivity.getPOOLED_BUBBLE_TAG$app_release());
            return MainActivityBubblesKt.chatWrap(mainActivity, bubble, true);
        }
        if (row instanceof ChatRow.AiRich) {
            return MainActivityRichBubbleKt.aiBubbleWithThinking(mainActivity, ((ChatRow.AiRich) row).getThinking(), ((ChatRow.AiRich) row).getContent(), ((ChatRow.AiRich) row).getTools(), ((ChatRow.AiRich) row).getTimeline(), row.getId());
        }
        if (row instanceof ChatRow.Sys) {
            TextView sysText = new TextView(mainActivity);
            sysText.setText(((ChatRow.Sys) row).getText());
            sysText.setTextSize(12.0f);
            sysText.setTextColor(mainActivity.getSYS_TEXT$app_release());
            sysText.setGravity(Gravity.CENTER);
            sysText.setPadding(0, mainActivity.dp$app_release(8), 0, mainActivity.dp$app_release(8));
            return sysText;
        }
        if (row instanceof ChatRow.Error) {
            return MainActivitySecurityRowsKt.aiSideRowWrap(mainActivity, MainActivitySecurityRowsKt.buildErrorRow(mainActivity, (ChatRow.Error) row));
        }
        if (row instanceof ChatRow.Welcome) {
            return MainActivityChatAppendKt.welcomeCardView(mainActivity);
        }
        if (row instanceof ChatRow.TimeTag) {
            LinearLayout wrap = new LinearLayout(mainActivity);
            wrap.setOrientation(LinearLayout.HORIZONTAL);
            wrap.setGravity(Gravity.CENTER);
            wrap.setPadding(0, mainActivity.dp$app_release(12), 0, mainActivity.dp$app_release(4));
            TextView pill = new TextView(mainActivity);
            pill.setText(((ChatRow.TimeTag) row).getText());
            pill.setTextSize(11.0f);
            pill.setTextColor(mainActivity.getSYS_TEXT$app_release());
            pill.setLetterSpacing(0.03f);
            pill.setBackground(UiKitKt.rounded(mainActivity.dp$app_release(9), Ui.INSTANCE.getINPUT_BG()));
            pill.setPadding(mainActivity.dp$app_release(12), mainActivity.dp$app_release(4), mainActivity.dp$app_release(12), mainActivity.dp$app_release(4));
            wrap.addView(pill);
            return wrap;
        }
        // Streaming is the only type left at this point; any other row type throws here.
        if (!(row instanceof ChatRow.Streaming)) {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        // A streaming row shows the bubble it already holds. An empty placeholder View stands in
        // until that bubble exists.
        View bubbleBox = ((ChatRow.Streaming) row).getBubbleBox();
        if (bubbleBox != null) {
            return bubbleBox;
        }
        return new View(mainActivity);
    }

    /**
     * Decides whether a row opens a new visual group. The row is found in chatRows by id, not by
     * identity. A row that is not found, or is first, always starts a group, and a TimeTag before
     * it always starts one. A user row right after a user row, or a non-user row right after an AI
     * row, continues the group; every other pairing starts a new one.
     */
    public static final boolean chatGroupStart(MainActivity mainActivity, ChatRow row) {
        ArrayList<ChatRow> rows = mainActivity.getChatRows$app_release();
        int size = rows.size();
        int idx = -1;
        for (int i = 0; i < size; i++) {
            if (rows.get(i).getId() == row.getId()) {
                idx = i;
                break;
            }
        }
        if (idx <= 0) {
            return true;
        }
        boolean curIsUser = row instanceof ChatRow.User;
        ChatRow previous = mainActivity.getChatRows$app_release().get(idx - 1);
        if (previous instanceof ChatRow.TimeTag) {
            return true;
        }
        if (previous instanceof ChatRow.User) {
            return !curIsUser;
        }
        if ((previous instanceof ChatRow.AiRich) || (previous instanceof ChatRow.Streaming)) {
            return curIsUser;
        }
        return true;
    }

    public static final View chatMsgHeader(MainActivity mainActivity, ChatRow row) {
        boolean mine = row instanceof ChatRow.User;
        // Only User and AiRich rows carry a timestamp; every other row passes 0, so its header
        // shows no time.
        long ts = mine ? ((ChatRow.User) row).getTs() : row instanceof ChatRow.AiRich ? ((ChatRow.AiRich) row).getTs() : 0L;
        String str;
        if (mine) {
            str = UserConfig.INSTANCE.userName();
            // Fall back to the localized "me" label when no user name is set
            if (kotlin.text.StringsKt.isBlank(str)) {
                str = mainActivity.getString(R.string.row_me);
            }
        } else {
            // Every non-user header, including system and error rows, is labelled with the fixed
            // app name.
            str = "Nyral";
        }
        return chatMsgHeader(mainActivity, str, ts, mine);
    }
}
