/*
 * Builds the views FileListActivity shows for attachments. fileCard assembles a card from the
 * file's MIME type, its optional JSON metadata and the activity's batch-mode selection state.
 * iconActionBtn makes the labelled icon buttons the card uses, and typeTab makes the filter chips.
 * Every handler routes back into the activity or FileListActionsKt by file name. Selection changes
 * are shown by calling the activity's refresh rather than by updating an existing card's views.
 */
package io.github.dalvatro.nyral;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** File card, icon action button and type tab views for FileListActivity. */
public final class FileListCardsKt {
    /**
     * Builds one card from two rows. The top row holds an optional check circle, the type icon,
     * the name and detail lines, and the type tags. The action row below holds view, export and
     * delete. Selection is read once here, so the card reflects it only as of when it was built.
     */
    public static LinearLayout fileCard(FileListActivity $this, File f) {
                String mime = AttachmentStore.INSTANCE.mimeOf($this, f.getName());
                JSONObject meta = null;
                // Metadata is optional. A missing entry, or text that fails to parse as JSON,
                // leaves meta null, which hides duration and dimensions instead of failing the
                // card.
                try {
                    String ms = AttachmentStore.INSTANCE.metaOf($this, f.getName());
                    if (ms != null) meta = new JSONObject(ms);
                } catch (Exception ignored) {
                }
                // A durationSec that is absent or 0 yields no duration segment in the detail line
                // below.
                long duration = meta != null ? meta.optLong("durationSec", 0) : 0;
                String displayName = $this.displayName$app_release(f.getName());
                boolean isArtifact = $this.isArtifact$app_release(f);
                // Selection is keyed by file name, the same key onFileCardClick toggles.
                boolean selected = $this.getSelected$app_release().contains(f.getName());

                LinearLayout card = new LinearLayout($this);
                card.setOrientation(LinearLayout.VERTICAL);
                GradientDrawable cardBg = new GradientDrawable();
                cardBg.setColor(Ui.INSTANCE.getSURFACE());
                // Selected cards get a primary-colored border instead of the normal stroke color,
                // at the same 1dp width.
                cardBg.setStroke($this.dp$app_release(1), selected ? Ui.INSTANCE.getPRIMARY() : Ui.INSTANCE.getSTROKE());
                cardBg.setCornerRadius($this.dp$app_release(16));
                card.setBackground(cardBg);
                card.setClickable(true);
                UiAnimKt.press(Ui.INSTANCE, card);
                // f is captured by the lambda, so each card's click acts on its own file.
                card.setOnClickListener(v -> onFileCardClick($this, f, v));

                LinearLayout row = new LinearLayout($this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding($this.dp$app_release(12), $this.dp$app_release(12), $this.dp$app_release(12), $this.dp$app_release(10));

                // The check circle appears only in batch mode; it sits before the icon, so in that
                // mode the icon and text shift right.
                if ($this.getBatchMode$app_release()) {
                    TextView check = new TextView($this);
                    check.setText(selected ? "✓" : "");
                    check.setTextSize(13);
                    check.setGravity(Gravity.CENTER);
                    check.setTextColor(0xFFFFFFFF);
                    GradientDrawable checkBg = new GradientDrawable();
                    checkBg.setColor(selected ? Ui.INSTANCE.getPRIMARY() : Ui.INSTANCE.getDIVIDER());
                    checkBg.setShape(GradientDrawable.OVAL);
                    check.setBackground(checkBg);
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams($this.dp$app_release(22), $this.dp$app_release(22));
                    cp.setMarginEnd($this.dp$app_release(10));
                    row.addView(check, cp);
                }

                ImageView ic = new ImageView($this);
                ic.setImageResource($this.iconResOf$app_release(mime));
                // Artifacts tint the type icon with the AI color instead of the primary color,
                // matching the AI tag added below.
                ic.setColorFilter(isArtifact ? FileListActivity.Companion.getAI_COLOR$app_release() : Ui.INSTANCE.getPRIMARY());
                LinearLayout.LayoutParams icp = new LinearLayout.LayoutParams($this.dp$app_release(26), $this.dp$app_release(26));
                row.addView(ic, icp);

                LinearLayout info = new LinearLayout($this);
                info.setOrientation(LinearLayout.VERTICAL);
                TextView ttl = new TextView($this);
                ttl.setText(displayName);
                ttl.setTextSize(15);
                ttl.setTextColor(Ui.INSTANCE.getTEXT());
                ttl.setMaxLines(1);
                ttl.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(ttl);

                TextView sub = new TextView($this);
                StringBuilder subTxt = new StringBuilder();
                subTxt.append($this.humanSize$app_release(f.length()));
                if (duration > 0) {
                    subTxt.append("  ·  ").append($this.fmtDuration$app_release(duration));
                }
                // Null marks "no metadata" separately from a width of 0; in either case the
                // dimension segment is skipped. For example, with durationSec 65, width 1920 and
                // height 1080, the line reads the humanSize text, then the fmtDuration text, then
                // 1920x1080, joined by spaced dots.
                Integer imgWidth = meta != null ? meta.optInt("width", 0) : null;
                if (imgWidth != null && imgWidth > 0) {
                    // height is read with optInt, so it shows as 0 when only width is present in
                    // the metadata.
                    subTxt.append("  ·  ").append(meta.optInt("width")).append("x").append(meta.optInt("height"));
                }
                sub.setText(subTxt.toString());
                sub.setTextSize(12);
                sub.setTextColor(Ui.INSTANCE.getSUB());
                sub.setPadding(0, $this.dp$app_release(2), 0, 0);
                sub.setMaxLines(1);
                sub.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(sub);

                // Zero width with weight 1 gives the name column all the space left after the icon
                // and tags, so long names ellipsize instead of pushing the tags off the row.
                LinearLayout.LayoutParams infP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                infP.setMarginStart($this.dp$app_release(10));
                infP.setMarginEnd($this.dp$app_release(8));
                row.addView(info, infP);

                LinearLayout tagCol = new LinearLayout($this);
                tagCol.setOrientation(LinearLayout.HORIZONTAL);
                tagCol.setGravity(Gravity.CENTER_VERTICAL);
                TextView mimeTag = new TextView($this);
                mimeTag.setText($this.badgeOf$app_release(mime));
                mimeTag.setTextSize(11);
                mimeTag.setGravity(Gravity.CENTER);
                mimeTag.setTextColor(Ui.INSTANCE.getPRIMARY());
                GradientDrawable mimeTagBg = new GradientDrawable();
                mimeTagBg.setColor(Ui.INSTANCE.getPRIMARY_LIGHT());
                mimeTagBg.setStroke($this.dp$app_release(1), Ui.INSTANCE.getPRIMARY());
                mimeTagBg.setCornerRadius($this.dp$app_release(10));
                mimeTag.setBackground(mimeTagBg);
                mimeTag.setPadding($this.dp$app_release(8), $this.dp$app_release(3), $this.dp$app_release(8), $this.dp$app_release(3));
                tagCol.addView(mimeTag);
                // The AI tag follows the MIME badge with a 4dp start margin and reuses the badge's
                // shape, in AI colors.
                if (isArtifact) {
                    TextView aiTag = new TextView($this);
                    aiTag.setText("AI");
                    aiTag.setTextSize(11);
                    aiTag.setGravity(Gravity.CENTER);
                    aiTag.setTextColor(FileListActivity.Companion.getAI_COLOR$app_release());
                    GradientDrawable aiTagBg = new GradientDrawable();
                    aiTagBg.setColor(FileListActivity.Companion.getAI_COLOR_LIGHT$app_release());
                    aiTagBg.setStroke($this.dp$app_release(1), FileListActivity.Companion.getAI_COLOR$app_release());
                    aiTagBg.setCornerRadius($this.dp$app_release(10));
                    aiTag.setBackground(aiTagBg);
                    aiTag.setPadding($this.dp$app_release(8), $this.dp$app_release(3), $this.dp$app_release(8), $this.dp$app_release(3));
                    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ap.setMarginStart($this.dp$app_release(4));
                    tagCol.addView(aiTag, ap);
                }
                row.addView(tagCol);
                card.addView(row);

                LinearLayout actRow = new LinearLayout($this);
                actRow.setOrientation(LinearLayout.HORIZONTAL);
                actRow.setGravity(Gravity.END);

                BitmapDrawable eye = UiLucideKt.lucideEye(Ui.INSTANCE, $this, Ui.INSTANCE.getPRIMARY(), 16);
                // Actions pass only the file name; the called handlers work from that name, not
                // from f itself.
                LinearLayout b1 = iconActionBtn($this, eye, $this.getString(R.string.files_view), Ui.INSTANCE.getPRIMARY(), () -> {
                    FileListActionsKt.openAttachment($this, f.getName());
                    return Unit.INSTANCE;
                });
                // Each of the three buttons has zero width and weight 1, so they split the row
                // equally. Only the first two get an end margin, so the gaps fall between buttons
                // and not after the last one.
                LinearLayout.LayoutParams b1P = new LinearLayout.LayoutParams(0, $this.dp$app_release(40), 1f);
                b1P.setMarginEnd($this.dp$app_release(8));
                actRow.addView(b1, b1P);

                BitmapDrawable dl = UiLucideKt.lucideDownload(Ui.INSTANCE, $this, Ui.INSTANCE.getPRIMARY(), 16);
                LinearLayout b2 = iconActionBtn($this, dl, $this.getString(R.string.files_export), Ui.INSTANCE.getPRIMARY(), () -> {
                    FileListActionsKt.exportAttachment($this, f.getName());
                    return Unit.INSTANCE;
                });
                LinearLayout.LayoutParams b2P = new LinearLayout.LayoutParams(0, $this.dp$app_release(40), 1f);
                b2P.setMarginEnd($this.dp$app_release(8));
                actRow.addView(b2, b2P);

                BitmapDrawable tr = UiLucideKt.lucideTrash(Ui.INSTANCE, $this, Ui.INSTANCE.getDANGER(), 16);
                LinearLayout b3 = iconActionBtn($this, tr, $this.getString(R.string.files_delete), Ui.INSTANCE.getDANGER(), () -> {
                    FileListActionsKt.confirmDelete($this, f.getName());
                    return Unit.INSTANCE;
                });
                LinearLayout.LayoutParams b3P = new LinearLayout.LayoutParams(0, $this.dp$app_release(40), 1f);
                actRow.addView(b3, b3P);

                card.addView(actRow);
                return card;
            }


    /**
     * Builds a horizontal button with an icon and a label. The label color comes from the caller,
     * while the icon keeps whatever tint its drawable was created with. fileCard therefore passes
     * the same primary or danger color to both.
     */
    public static LinearLayout iconActionBtn(FileListActivity $this, BitmapDrawable icon, String label, int color, Function0<Unit> onClick) {
        LinearLayout b = new LinearLayout($this);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        UiAnimKt.press(Ui.INSTANCE, b);
        // The clicked view is dropped because onClick takes no arguments.
        b.setOnClickListener(new AiBubbleActionClickListener(onClick, 6));
        ImageView iv = new ImageView($this);
        iv.setImageDrawable(icon);
        b.addView(iv);
        TextView tv = new TextView($this);
        tv.setText(label);
        tv.setTextSize(12);
        tv.setTextColor(color);
        tv.setPadding($this.dp$app_release(4), 0, 0, 0);
        b.addView(tv);
        return b;
    }


    public static TextView typeTab(FileListActivity $this, String label, int count, boolean active, Function0<Unit> onClick) {
        // The AI tab is recognized by comparing the label to the localized tab_ai string, so a
        // caller must pass exactly that string for the AI colors to apply.
        boolean isAi = label.equals($this.getString(R.string.tab_ai));
        int c = isAi ? FileListActivity.Companion.getAI_COLOR$app_release() : Ui.INSTANCE.getPRIMARY();
        int lc = isAi ? FileListActivity.Companion.getAI_COLOR_LIGHT$app_release() : Ui.INSTANCE.getPRIMARY_LIGHT();
        TextView t = new TextView($this);
        // For example, label "AI" with count 3 shows "AI 3".
        t.setText(label + " " + count);
        t.setTextSize(13);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(active ? c : Ui.INSTANCE.getSUB());
        GradientDrawable bg = new GradientDrawable();
        // Inactive tabs get a transparent fill, a divider-colored stroke and SUB text color; only
        // the active tab is filled.
        bg.setColor(active ? lc : 0x00000000);
        bg.setStroke($this.dp$app_release(1), active ? c : Ui.INSTANCE.getDIVIDER());
        bg.setCornerRadius($this.dp$app_release(16));
        t.setBackground(bg);
        t.setPadding($this.dp$app_release(14), $this.dp$app_release(7), $this.dp$app_release(14), $this.dp$app_release(7));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMarginEnd($this.dp$app_release(8));
        // Layout params are set on the view here, so callers can add it without supplying their
        // own; the 8dp end margin spaces adjacent tabs.
        t.setLayoutParams(p);
        t.setClickable(true);
        UiAnimKt.press(Ui.INSTANCE, t);
        t.setOnClickListener(new AiBubbleActionClickListener(onClick, 7));
        return t;
    }


    /** Click of an icon action button (AiBubbleActionClickListener 6). */
    public static void invokeIconActionClick(Function0<Unit> onClick, View v) { onClick.invoke(); }

    /** Click of a type tab (AiBubbleActionClickListener 7). */
    public static void invokeTypeTabClick(Function0<Unit> onClick, View v) { onClick.invoke(); }

    /**
     * In batch mode a tap toggles selection; otherwise it opens the file, the same as the view
     * button.
     */
    static void onFileCardClick(FileListActivity activity, File f, View it) {
        if (activity.getBatchMode$app_release()) {
            // Checking contains and then removing or adding toggles the name, so a second tap
            // undoes the first.
            if (activity.getSelected$app_release().contains(f.getName())) activity.getSelected$app_release().remove(f.getName()); else activity.getSelected$app_release().add(f.getName());
            // The batch button label is rebuilt from a formatted string resource using the new
            // selection size.
            activity.getBatchActionBtn$app_release().setText(activity.getString(R.string.files_delete_selected, activity.getSelected$app_release().size()));
            // refresh is needed because this card's border and check mark were fixed when it was
            // built and do not update themselves.
            activity.refresh$app_release();
        } else {
            FileListActionsKt.openAttachment(activity, f.getName());
        }
    }
}
