/*
 * Builds the guide's permission checklist from the specs that PermCatalog returns. refreshPerms
 * clears listBox and counts the required, non-manual specs and how many of those are granted. It
 * uses the counts to set the summary text and a weighted progress bar, then adds a header for each
 * of groups 0, 1 and 2. Unless a group is collapsed, its header is followed by one row per spec:
 * compact rows from buildPermDoneRow for done or optional specs, and action rows from buildPermRow
 * for the rest. A header click toggles the group in the activity's collapsedGroups set and calls
 * refreshPerms again, so the whole list is rebuilt and every lambda is evaluated again.
 */
package io.github.dalvatro.nyral;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GuidePermsKt {
    /**
     * Passes a group-header click to the private toggle handler below.
     */
    public static void onGroupHeaderClicked(GuideActivity guideActivity, int group, View view) {
        refreshPerms$lambda$12$lambda$10$lambda$7(guideActivity, group, view);
    }

    /**
     * Passes a permission-row click to the private handler that runs the spec's request.
     */
    public static void onPermRowClicked(PermSpec permSpec, GuideActivity guideActivity, View view) {
        buildPermRow$lambda$21$lambda$13(permSpec, guideActivity, view);
    }

    /**
     * Passes the activity's current root-granted and device-rooted values to PermCatalog;
     * refreshPerms calls this once per rebuild and reuses the returned list for every count and
     * row.
     */
    public static final List<PermSpec> items(final GuideActivity guideActivity) {
        Intrinsics.checkNotNullParameter(guideActivity, "<this>");
        return PermCatalog.INSTANCE.build(guideActivity, guideActivity.getRootGranted$app_release(),
                guideActivity.getDeviceRooted$app_release());
    }

    private static final void buildPermRow$lambda$21$lambda$13(PermSpec permSpec, GuideActivity guideActivity,
            View view) {
        Intrinsics.checkNotNullParameter(permSpec, "$item");
        Intrinsics.checkNotNullParameter(guideActivity, "$this_buildPermRow");
        // Calls the spec's request with the activity as its argument; this handler refreshes
        // nothing itself.
        permSpec.getRequest().invoke(guideActivity);
    }

    private static final void refreshPerms$lambda$12$lambda$10$lambda$7(GuideActivity guideActivity, int group,
            View view) {
        Intrinsics.checkNotNullParameter(guideActivity, "$this_refreshPerms");
        // add returns false when the group is already in the set, so the pair acts as a toggle:
        // the first click collapses the group and the next click removes it and expands it again.
        if (!guideActivity.getCollapsedGroups$app_release().add(group)) {
            guideActivity.getCollapsedGroups$app_release().remove(group);
        }
        // Rebuilds everything so the header arrow and the group's rows match the new collapsed
        // state.
        refreshPerms(guideActivity);
    }

    public static final LinearLayout buildPermRow(final GuideActivity guideActivity, final PermSpec permSpec) {
        Intrinsics.checkNotNullParameter(guideActivity, "<this>");
        Intrinsics.checkNotNullParameter(permSpec, "item");
        // Both lambdas are evaluated once here, so the row keeps showing this state until the next
        // refreshPerms builds a new one.
        boolean required = permSpec.getRequired().invoke().booleanValue();
        boolean granted = permSpec.getGranted().invoke().booleanValue();
        // A root spec counts as denied only when getRootGranted is exactly -1; any other value
        // treats it like an ordinary spec.
        boolean rootDenied = permSpec.isRoot() && guideActivity.getRootGranted$app_release() == -1;
        // Manual specs are always clickable; other specs are clickable only when required, not
        // root-denied and not granted, which is the same case that gets the filled "go" badge
        // below. Example: required true, granted false, rootDenied false gives true; once granted
        // is true it gives false.
        boolean clickable = permSpec.getManual() || !(!required || rootDenied || granted);
        LinearLayout row = new LinearLayout(guideActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 14), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 14));
        if (clickable) {
            row.setClickable(true);
            row.setOnClickListener(new ClickRouter(permSpec, guideActivity, 3));
            UiAnimKt.press(Ui.INSTANCE, row);
        }
        ImageView icon = new ImageView(guideActivity);
        icon.setImageResource(permSpec.getIconRes());
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The tint depends only on granted, so manual and optional specs are tinted this way too.
        icon.setColorFilter(granted ? Ui.INSTANCE.getOK() : Ui.INSTANCE.getTEXT());
        icon.setLayoutParams(new LinearLayout.LayoutParams(GuideWidgetsKt.dp(guideActivity, 26), GuideWidgetsKt.dp(guideActivity, 26)));
        row.addView(icon);
        LinearLayout textColumn = new LinearLayout(guideActivity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 and wrap-content height (-2) makes the text column fill the
        // space between the icon and the badge.
        textColumn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        textColumn.setPadding(GuideWidgetsKt.dp(guideActivity, 10), 0, 0, 0);
        TextView nameText = new TextView(guideActivity);
        nameText.setText(permSpec.getName());
        nameText.setTextSize(14.0f);
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setTextColor(Ui.INSTANCE.getTEXT());
        textColumn.addView(nameText);
        TextView descText = new TextView(guideActivity);
        descText.setText(permSpec.getDesc());
        descText.setTextSize(11.0f);
        descText.setTextColor(Ui.INSTANCE.getSUB());
        descText.setPadding(0, GuideWidgetsKt.dp(guideActivity, 3), 0, 0);
        descText.setMaxLines(1);
        descText.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(descText);
        row.addView(textColumn);
        TextView badge = new TextView(guideActivity);
        badge.setTextSize(13.0f);
        // The badge cases are tested in order: manual, not required, root denied, granted, else.
        // The first match wins, so a granted manual spec still gets the outlined perm_40 badge,
        // and a spec that is not required shows perm_17 even when root is denied.
        if (permSpec.getManual()) {
            badge.setText(guideActivity.getString(R.string.perm_40));
            badge.setTextColor(Ui.INSTANCE.getSUB());
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(GuideWidgetsKt.dp(guideActivity, 10), GuideWidgetsKt.dp(guideActivity, 6), GuideWidgetsKt.dp(guideActivity, 10), GuideWidgetsKt.dp(guideActivity, 6));
            GradientDrawable outlineBg = new GradientDrawable();
            outlineBg.setCornerRadius(GuideWidgetsKt.dp(guideActivity, 14));
            outlineBg.setStroke(GuideWidgetsKt.dp(guideActivity, 1), Ui.INSTANCE.getSUB());
            badge.setBackground(outlineBg);
        } else if (!required) {
            badge.setText(guideActivity.getString(R.string.perm_17));
            badge.setTextColor(Ui.INSTANCE.getSUB());
        } else if (rootDenied) {
            badge.setText(guideActivity.getString(R.string.perm_26));
            badge.setTextColor(Ui.INSTANCE.getSUB());
        } else if (granted) {
            badge.setText(guideActivity.getString(R.string.guide_perm_done));
            badge.setTextColor(Ui.INSTANCE.getOK());
        } else {
            // Reached only for a required, non-manual spec that is neither root-denied nor
            // granted; -1 sets opaque white text on the filled PRIMARY pill.
            badge.setText(guideActivity.getString(R.string.guide_perm_go));
            badge.setTextColor(-1);
            badge.setPadding(GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 6), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 6));
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable filledBg = new GradientDrawable();
            filledBg.setCornerRadius(GuideWidgetsKt.dp(guideActivity, 14));
            filledBg.setColor(Ui.INSTANCE.getPRIMARY());
            badge.setBackground(filledBg);
        }
        row.addView(badge);
        return row;
    }

    /**
     * Compact row holding a mark and the spec's name. refreshPerms passes "✓" in the OK colour for
     * granted required specs and "·" in the SUB colour for optional ones. No click listener is
     * set, so these rows do nothing when tapped.
     */
    public static final LinearLayout buildPermDoneRow(final GuideActivity guideActivity, final PermSpec permSpec, final String mark, final int color) {
        Intrinsics.checkNotNullParameter(guideActivity, "<this>");
        Intrinsics.checkNotNullParameter(permSpec, "item");
        Intrinsics.checkNotNullParameter(mark, "mark");
        LinearLayout row = new LinearLayout(guideActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 7), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 7));
        TextView markText = new TextView(guideActivity);
        markText.setText(mark);
        markText.setTextSize(13.0f);
        markText.setTypeface(Typeface.DEFAULT_BOLD);
        markText.setTextColor(color);
        row.addView(markText);
        TextView nameText = new TextView(guideActivity);
        nameText.setText(permSpec.getName());
        nameText.setTextSize(12.0f);
        nameText.setTextColor(Ui.INSTANCE.getSUB());
        // Weight 1 lets the name take the remaining width, with a 10dp gap after the mark.
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        nameLp.setMargins(GuideWidgetsKt.dp(guideActivity, 10), 0, 0, 0);
        nameText.setLayoutParams(nameLp);
        row.addView(nameText);
        return row;
    }

    /**
     * Does nothing when listBox is null. Otherwise the old rows are removed first, so repeated
     * calls never duplicate rows.
     */
    public static final void refreshPerms(final GuideActivity guideActivity) {
        Intrinsics.checkNotNullParameter(guideActivity, "<this>");
        ViewGroup listBox = guideActivity.getListBox$app_release();
        if (listBox != null) {
            listBox.removeAllViews();
            List<PermSpec> items = items(guideActivity);
            Iterable requiredSpecs = items;
            // Manual specs and specs whose required lambda returns false are left out of both
            // counts, so they never move the progress.
            int requiredCount = 0;
            for (Object spec : requiredSpecs) {
                if (((Boolean) ((PermSpec) spec).getRequired().invoke()).booleanValue() && !((PermSpec) spec).getManual()) {
                    requiredCount++;
                    if (requiredCount < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
            }
            Iterable grantedSpecs = items;
            int grantedCount = 0;
            for (Object spec : grantedSpecs) {
                if (((Boolean) ((PermSpec) spec).getRequired().invoke()).booleanValue() && !((PermSpec) spec).getManual() && ((Boolean) ((PermSpec) spec).getGranted().invoke()).booleanValue()) {
                    grantedCount++;
                    if (grantedCount < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
            }
            // The requiredCount > 0 guard stops zero counted specs (0 == 0) from showing the done
            // text. Example: 3 of 3 gives the done string; 2 of 3 gives guide_perm_progress
            // formatted with 2 and 3.
            boolean allGranted = requiredCount > 0 && grantedCount == requiredCount;
            TextView permSummary = guideActivity.getPermSummary$app_release();
            if (permSummary != null) {
                permSummary.setText(allGranted ? guideActivity.getString(R.string.guide_perm_progress_done) : guideActivity.getString(R.string.guide_perm_progress, Integer.valueOf(grantedCount), Integer.valueOf(requiredCount)));
            }
            TextView permSummary2 = guideActivity.getPermSummary$app_release();
            if (permSummary2 != null) {
                permSummary2.setTextColor(allGranted ? Ui.INSTANCE.getOK() : Ui.INSTANCE.getSUB());
            }
            LinearLayout permProgressBar = guideActivity.getPermProgressBar$app_release();
            if (permProgressBar != null) {
                permProgressBar.removeAllViews();
                // With no counted specs the bar stays empty. Otherwise the widths come from
                // weights: the coloured view gets grantedCount and the blank view gets the
                // remainder, so 2 of 5 fills 40% of the width, and 0 granted leaves the coloured
                // view at zero width.
                if (requiredCount > 0) {
                    View filled = new View(permProgressBar.getContext());
                    filled.setBackground(UiWidgetsKt.rounded(Ui.INSTANCE, allGranted ? Ui.INSTANCE.getOK() : Ui.INSTANCE.getPRIMARY(), 3, guideActivity));
                    // No background is set on this view here, so only the filled part is drawn by
                    // this code.
                    View rest = new View(permProgressBar.getContext());
                    permProgressBar.addView(filled, new LinearLayout.LayoutParams(0, GuideWidgetsKt.dp(guideActivity, 6), grantedCount));
                    permProgressBar.addView(rest, new LinearLayout.LayoutParams(0, GuideWidgetsKt.dp(guideActivity, 6), requiredCount - grantedCount));
                }
            }
            // Groups are visited in the fixed order 0, 1, 2; a spec whose group has any other
            // value is never shown.
            Iterator groups = CollectionsKt.listOf(new Integer[]{0, 1, 2}).iterator();
            while (groups.hasNext()) {
                final int group = ((Number) groups.next()).intValue();
                Iterable groupSource = items;
                Collection<PermSpec> matching = new ArrayList<>();
                for (Object candidate : groupSource) {
                    if (((PermSpec) candidate).getGroup() == group) {
                        matching.add((PermSpec) candidate);
                    }
                }
                List<PermSpec> list = (List<PermSpec>) matching;
                // A group with no specs gets no header at all.
                if (!list.isEmpty()) {
                    Iterable groupRequiredSpecs = list;
                    int groupRequired = 0;
                    for (Object spec : groupRequiredSpecs) {
                        if (((Boolean) ((PermSpec) spec).getRequired().invoke()).booleanValue() && !((PermSpec) spec).getManual()) {
                            groupRequired++;
                            if (groupRequired < 0) {
                                CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                    }
                    Iterable groupGrantedSpecs = list;
                    int groupGranted = 0;
                    for (Object spec : groupGrantedSpecs) {
                        if (((Boolean) ((PermSpec) spec).getRequired().invoke()).booleanValue() && !((PermSpec) spec).getManual() && ((Boolean) ((PermSpec) spec).getGranted().invoke()).booleanValue()) {
                            groupGranted++;
                            if (groupGranted < 0) {
                                CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                    }
                    boolean contains = guideActivity.getCollapsedGroups$app_release().contains(group);
                    LinearLayout header = new LinearLayout(guideActivity);
                    header.setOrientation(LinearLayout.HORIZONTAL);
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    header.setPadding(GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 8));
                    header.setClickable(true);
                    UiAnimKt.press(Ui.INSTANCE, header);
                    header.setOnClickListener(new ActivityClickListener(guideActivity, group, 1));
                    TextView groupTitle = new TextView(guideActivity);
                    // The " · granted/required" suffix appears only when the group has counted
                    // specs, e.g. "title · 1/3"; groups with only manual or optional specs show
                    // the bare title.
                    groupTitle.setText(PermCatalog.INSTANCE.groupTitle(guideActivity, group) + (groupRequired > 0 ? " · " + groupGranted + "/" + groupRequired : ""));
                    groupTitle.setTextSize(12.0f);
                    groupTitle.setTextColor(Ui.INSTANCE.getSUB());
                    groupTitle.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                    header.addView(groupTitle);
                    TextView arrow = new TextView(guideActivity);
                    // ▸ marks a collapsed group and ▾ an expanded one.
                    arrow.setText(contains ? "▸" : "▾");
                    arrow.setTextSize(13.0f);
                    arrow.setTextColor(Ui.INSTANCE.getSUB());
                    arrow.setPadding(GuideWidgetsKt.dp(guideActivity, 8), 0, GuideWidgetsKt.dp(guideActivity, 2), 0);
                    header.addView(arrow);
                    listBox.addView(header);
                    // A collapsed group keeps its header but adds none of its rows.
                    if (!contains) {
                        for (PermSpec permSpec : list) {
                            // Row choice: required, non-manual and granted gets a ✓ row;
                            // non-required and non-manual gets a · row; everything else, meaning
                            // manual specs and required specs not yet granted, gets a full action
                            // row from buildPermRow.
                            boolean done = permSpec.getRequired().invoke().booleanValue() && !permSpec.getManual() && permSpec.getGranted().invoke().booleanValue();
                            boolean optional = !permSpec.getRequired().invoke().booleanValue() && !permSpec.getManual();
                            listBox.addView(done ? buildPermDoneRow(guideActivity, permSpec, "✓", Ui.INSTANCE.getOK()) : optional ? buildPermDoneRow(guideActivity, permSpec, "·", Ui.INSTANCE.getSUB()) : buildPermRow(guideActivity, permSpec));
                        }
                    }
                }
            }
        }
    }
}
