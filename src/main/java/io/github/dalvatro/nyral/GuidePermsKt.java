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
        LinearLayout linearLayout = new LinearLayout(guideActivity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setPadding(GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 14), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 14));
        if (clickable) {
            linearLayout.setClickable(true);
            linearLayout.setOnClickListener(new ClickRouter(permSpec, guideActivity, 3));
            UiAnimKt.press(Ui.INSTANCE, linearLayout);
        }
        ImageView imageView = new ImageView(guideActivity);
        imageView.setImageResource(permSpec.getIconRes());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The tint depends only on granted, so manual and optional specs are tinted this way too.
        imageView.setColorFilter(granted ? Ui.INSTANCE.getOK() : Ui.INSTANCE.getTEXT());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(GuideWidgetsKt.dp(guideActivity, 26), GuideWidgetsKt.dp(guideActivity, 26)));
        linearLayout.addView(imageView);
        LinearLayout linearLayout2 = new LinearLayout(guideActivity);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 and wrap-content height (-2) makes the text column fill the
        // space between the icon and the badge.
        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        linearLayout2.setPadding(GuideWidgetsKt.dp(guideActivity, 10), 0, 0, 0);
        TextView textView = new TextView(guideActivity);
        textView.setText(permSpec.getName());
        textView.setTextSize(14.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(Ui.INSTANCE.getTEXT());
        linearLayout2.addView(textView);
        TextView textView2 = new TextView(guideActivity);
        textView2.setText(permSpec.getDesc());
        textView2.setTextSize(11.0f);
        textView2.setTextColor(Ui.INSTANCE.getSUB());
        textView2.setPadding(0, GuideWidgetsKt.dp(guideActivity, 3), 0, 0);
        textView2.setMaxLines(1);
        textView2.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout2.addView(textView2);
        linearLayout.addView(linearLayout2);
        TextView textView3 = new TextView(guideActivity);
        textView3.setTextSize(13.0f);
        // The badge cases are tested in order: manual, not required, root denied, granted, else.
        // The first match wins, so a granted manual spec still gets the outlined perm_40 badge,
        // and a spec that is not required shows perm_17 even when root is denied.
        if (permSpec.getManual()) {
            textView3.setText(guideActivity.getString(R.string.perm_40));
            textView3.setTextColor(Ui.INSTANCE.getSUB());
            textView3.setTypeface(Typeface.DEFAULT_BOLD);
            textView3.setPadding(GuideWidgetsKt.dp(guideActivity, 10), GuideWidgetsKt.dp(guideActivity, 6), GuideWidgetsKt.dp(guideActivity, 10), GuideWidgetsKt.dp(guideActivity, 6));
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(GuideWidgetsKt.dp(guideActivity, 14));
            gradientDrawable.setStroke(GuideWidgetsKt.dp(guideActivity, 1), Ui.INSTANCE.getSUB());
            textView3.setBackground(gradientDrawable);
        } else if (!required) {
            textView3.setText(guideActivity.getString(R.string.perm_17));
            textView3.setTextColor(Ui.INSTANCE.getSUB());
        } else if (rootDenied) {
            textView3.setText(guideActivity.getString(R.string.perm_26));
            textView3.setTextColor(Ui.INSTANCE.getSUB());
        } else if (granted) {
            textView3.setText(guideActivity.getString(R.string.guide_perm_done));
            textView3.setTextColor(Ui.INSTANCE.getOK());
        } else {
            // Reached only for a required, non-manual spec that is neither root-denied nor
            // granted; -1 sets opaque white text on the filled PRIMARY pill.
            textView3.setText(guideActivity.getString(R.string.guide_perm_go));
            textView3.setTextColor(-1);
            textView3.setPadding(GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 6), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 6));
            textView3.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable gradientDrawable2 = new GradientDrawable();
            gradientDrawable2.setCornerRadius(GuideWidgetsKt.dp(guideActivity, 14));
            gradientDrawable2.setColor(Ui.INSTANCE.getPRIMARY());
            textView3.setBackground(gradientDrawable2);
        }
        linearLayout.addView(textView3);
        return linearLayout;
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
        LinearLayout linearLayout = new LinearLayout(guideActivity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setPadding(GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 7), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 7));
        TextView textView = new TextView(guideActivity);
        textView.setText(mark);
        textView.setTextSize(13.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(color);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(guideActivity);
        textView2.setText(permSpec.getName());
        textView2.setTextSize(12.0f);
        textView2.setTextColor(Ui.INSTANCE.getSUB());
        // Weight 1 lets the name take the remaining width, with a 10dp gap after the mark.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.setMargins(GuideWidgetsKt.dp(guideActivity, 10), 0, 0, 0);
        textView2.setLayoutParams(layoutParams);
        linearLayout.addView(textView2);
        return linearLayout;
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
                    View view = new View(permProgressBar.getContext());
                    view.setBackground(UiWidgetsKt.rounded(Ui.INSTANCE, allGranted ? Ui.INSTANCE.getOK() : Ui.INSTANCE.getPRIMARY(), 3, guideActivity));
                    // No background is set on this view here, so only the filled part is drawn by
                    // this code.
                    View view2 = new View(permProgressBar.getContext());
                    permProgressBar.addView(view, new LinearLayout.LayoutParams(0, GuideWidgetsKt.dp(guideActivity, 6), grantedCount));
                    permProgressBar.addView(view2, new LinearLayout.LayoutParams(0, GuideWidgetsKt.dp(guideActivity, 6), requiredCount - grantedCount));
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
                    LinearLayout linearLayout = new LinearLayout(guideActivity);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                    linearLayout.setPadding(GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 12), GuideWidgetsKt.dp(guideActivity, 8));
                    linearLayout.setClickable(true);
                    UiAnimKt.press(Ui.INSTANCE, linearLayout);
                    linearLayout.setOnClickListener(new ActivityClickListener(guideActivity, group, 1));
                    TextView textView = new TextView(guideActivity);
                    // The " · granted/required" suffix appears only when the group has counted
                    // specs, e.g. "title · 1/3"; groups with only manual or optional specs show
                    // the bare title.
                    textView.setText(PermCatalog.INSTANCE.groupTitle(guideActivity, group) + (groupRequired > 0 ? " · " + groupGranted + "/" + groupRequired : ""));
                    textView.setTextSize(12.0f);
                    textView.setTextColor(Ui.INSTANCE.getSUB());
                    textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                    linearLayout.addView(textView);
                    TextView textView2 = new TextView(guideActivity);
                    // ▸ marks a collapsed group and ▾ an expanded one.
                    textView2.setText(contains ? "▸" : "▾");
                    textView2.setTextSize(13.0f);
                    textView2.setTextColor(Ui.INSTANCE.getSUB());
                    textView2.setPadding(GuideWidgetsKt.dp(guideActivity, 8), 0, GuideWidgetsKt.dp(guideActivity, 2), 0);
                    linearLayout.addView(textView2);
                    listBox.addView(linearLayout);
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
