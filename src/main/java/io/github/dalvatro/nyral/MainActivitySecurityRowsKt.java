/*
 * Builds the views for an error card in the chat list, plus a wrapper that indents assistant rows.
 * buildErrorRow is the entry point: it stacks a header from errorCardHead, an optional message
 * from errorCardMessage, an optional collapsible detail from addErrorDetailBlock, and a retry bar
 * from errorCardActions. The retry button calls the activity's chat flow and removes the card from
 * the chat adapter only when the retry is accepted. Every builder uses the MainActivity both as
 * the view context and for dp sizing, and keeps no state of its own. syncSecurityRows only
 * forwards pending security requests to the security sheet.
 */
package io.github.dalvatro.nyral;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import kotlin.text.StringsKt;

import java.util.List;

public final class MainActivitySecurityRowsKt {
   /**
    * Appends a toggle and then the detail text to box, so the toggle sits above the detail. The
    * detail starts hidden.
    */
   public static final void addErrorDetailBlock(MainActivity activity, LinearLayout box, String detail) {
      TextView detailTv = new TextView(activity);
      detailTv.setText(detail);
      detailTv.setTextSize(11.0F);
      detailTv.setTypeface(Typeface.MONOSPACE);
      detailTv.setTextColor(-8947849);
      // Subtracting 24dp matches the 12dp left and right padding that buildErrorRow gives the
      // card, so the text stays within the chat width cap.
      detailTv.setMaxWidth(activity.chatMaxW$app_release() - activity.dp$app_release(24));
      detailTv.setTextIsSelectable(true);
      detailTv.setPadding(0, activity.dp$app_release(4), 0, 0);
      // Starting GONE means the detail takes no space until the user taps the toggle, and the
      // first tap shows it.
      detailTv.setVisibility(View.GONE);
      TextView toggle = new TextView(activity);
      toggle.setText(activity.getString(R.string.ma_error_detail_show));
      toggle.setTextSize(12.0F);
      Ui ui = Ui.INSTANCE;
      toggle.setTextColor(ui.getPRIMARY());
      toggle.setPadding(0, activity.dp$app_release(4), 0, 0);
      UiAnimKt.press(ui, toggle);
      toggle.setOnClickListener(new MultiClickListener2(detailTv, toggle, activity, 4));
      box.addView(toggle);
      box.addView(detailTv);
   }

   public static final void onSecurityRowClick(TextView detailTv, TextView toggle, MainActivity activity, View it) {
      // Show or hide the detail text and flip the toggle label to match
      boolean show = detailTv.getVisibility() != View.VISIBLE;
      detailTv.setVisibility(show ? 0 : 8);
      toggle.setText(activity.getString(show ? R.string.ma_error_detail_hide : R.string.ma_error_detail_show));
   }

   /**
    * Outside chat mode, returns v unchanged. In chat mode, returns a horizontal row that pushes v
    * right by 48dp.
    */
   public static final View aiSideRowWrap(MainActivity activity, View v) {
      if (!ModeConfig.INSTANCE.chatMode()) {
         return v;
      } else {
         LinearLayout row = new LinearLayout(activity);
         row.setOrientation(LinearLayout.HORIZONTAL);
         row.setBaselineAligned(false);
         row.setGravity(Gravity.TOP | Gravity.START);
         LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
         lp.gravity = 8388611;
         row.setLayoutParams(lp);
         View bubble = new View(activity);
         // The spacer is 48dp wide and 0 high, so it only shifts v sideways and never adds height
         // to the row.
         LinearLayout.LayoutParams sidePlaceholderWidth = new LinearLayout.LayoutParams(activity.dp$app_release(48), 0);
         bubble.setLayoutParams(sidePlaceholderWidth);
         row.addView(bubble);
         row.addView(v);
         return row;
      }
   }

   /**
    * Blank checks treat whitespace-only strings as empty, so a message or detail of only spaces
    * adds nothing to the card. The header and retry bar are always present.
    */
   public static final View buildErrorRow(MainActivity activity, final ChatRow.Error row) {
      LinearLayout box = new LinearLayout(activity);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(activity.dp$app_release(12), activity.dp$app_release(12), activity.dp$app_release(12), activity.dp$app_release(12));
      Ui ui = Ui.INSTANCE;
      box.setBackground(UiWidgetsKt.rounded(ui, ui.getDANGER_LIGHT(), 14, activity));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
      lp.topMargin = activity.dp$app_release(4);
      lp.bottomMargin = activity.dp$app_release(4);
      // The wrap-content width lets short errors give a narrow card. The 4dp top and bottom
      // margins space it from neighbouring rows.
      box.setLayoutParams(lp);
      View child = errorCardHead(activity);
      box.addView(child);
      if (!StringsKt.isBlank(row.getMsg())) {
         child = errorCardMessage(activity, row.getMsg());
         box.addView(child);
      }

      if (!StringsKt.isBlank(row.getDetail())) {
         addErrorDetailBlock(activity, box, row.getDetail());
      }

      View actions = errorCardActions(activity, row);
      box.addView(actions);
      return box;
   }

   /**
    * Returns a right-aligned bar holding a single filled retry button.
    */
   public static final View errorCardActions(final MainActivity activity, final ChatRow.Error row) {
      LinearLayout actions = new LinearLayout(activity);
      actions.setOrientation(LinearLayout.HORIZONTAL);
      actions.setGravity(Gravity.END);
      actions.setPadding(0, activity.dp$app_release(8), 0, 0);
      TextView retryBtn = new TextView(activity);
      retryBtn.setText(activity.getString(R.string.ma_error_retry));
      retryBtn.setTextSize(13.0F);
      retryBtn.setTextColor(-1);
      retryBtn.setTypeface(retryBtn.getTypeface(), 1);
      retryBtn.setGravity(Gravity.CENTER);
      Ui ui = Ui.INSTANCE;
      retryBtn.setBackground(UiWidgetsKt.rounded(ui, ui.getPRIMARY(), 14, activity));
      retryBtn.setPadding(activity.dp$app_release(16), activity.dp$app_release(8), activity.dp$app_release(16), activity.dp$app_release(8));
      UiAnimKt.press(ui, retryBtn);
      retryBtn.setOnClickListener(new ClickRouter(activity, row, 8));
      actions.addView(retryBtn);
      return actions;
   }

   public static final void retryErrorCard(MainActivity activity, ChatRow.Error row, View it) {
      // The card is removed only when retryLast returns true. Otherwise it stays, so the user
      // can tap retry again.
      if (activity.getChatFlow$app_release().retryLast$app_release()) {
         activity.getChatAdapter$app_release().remove(row);
      }
   }

   /**
    * Lays out a 16dp icon, an 8dp gap and a bold title, centred vertically in one row.
    */
   public static final View errorCardHead(MainActivity activity) {
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      ImageView icon = new ImageView(activity);
      icon.setImageResource(R.drawable.ic_skull_error);
      LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(activity.dp$app_release(16), activity.dp$app_release(16));
      ip.rightMargin = activity.dp$app_release(8);
      icon.setLayoutParams(ip);
      row.addView(icon);
      TextView title = new TextView(activity);
      title.setText(activity.getString(R.string.ma_error_card_title));
      title.setTextSize(14.0F);
      title.setTypeface(title.getTypeface(), 1);
      title.setTextColor(Ui.INSTANCE.getTEXT());
      row.addView(title);
      return row;
   }

   public static final View errorCardMessage(MainActivity activity, String msg) {
      TextView body = new TextView(activity);
      body.setText(msg);
      body.setTextSize(13.0F);
      body.setTextColor(Ui.INSTANCE.getTEXT());
      // Uses the same width cap as the detail text, so both wrap at the same edge inside the card.
      body.setMaxWidth(activity.chatMaxW$app_release() - activity.dp$app_release(24));
      body.setPadding(0, activity.dp$app_release(4), 0, 0);
      return body;
   }

   /**
    * Builds no rows here. The whole list goes to syncSecuritySheet.
    */
   public static final void syncSecurityRows(MainActivity activity, List<SecurityUi.PendingRequest> list) {
      MainActivitySecuritySheetKt.syncSecuritySheet(activity, list);
   }
}
