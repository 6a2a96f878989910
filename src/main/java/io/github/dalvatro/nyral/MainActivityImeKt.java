/*
 * Filters reported keyboard (IME) heights before they are stored on the activity, using two
 * activity fields: the stored height and a pending candidate that every accepted report also
 * updates.
 */
package io.github.dalvatro.nyral;

/**
 * Stable IME-height filter (see imeHeightField in MainActivity).
 *
 * Keeps a *pending* candidate: a height far from the stored one only replaces it once it has
 * been reported again within 8dp, so a single transient value never becomes the stored height.
 */
public final class MainActivityImeKt {
    public static final void setImeHeightVal(MainActivity activity, int height) {
        // Plausibility guard: heights of at most 80dp or above 55% of the root view are ignored
        // so they can never become the stored height.
        if (height <= activity.dp$app_release(80) || height > (int) (activity.getRoot$app_release().getHeight() * 0.55f)) {
            return;
        }
        int minHeight = activity.dp$app_release(80);
        // A jump of more than 60dp from a stored height is held back. For example, with 300dp
        // stored, a 500dp report only sets pending to 500 and returns; a following 504dp report is
        // within 8dp of it and is stored.
        if (activity.getImeHeightField$app_release() > minHeight && Math.abs(height - activity.getImeHeightField$app_release()) > activity.dp$app_release(60)) {
            if (Math.abs(height - activity.getImeHeightPending$app_release()) <= activity.dp$app_release(8)) {
                activity.setImeHeightField$app_release(height);
                activity.setImeHeightPending$app_release(height);
                return;
            } else {
                activity.setImeHeightPending$app_release(height);
                return;
            }
        }
        // The first plausible height, or any change of 60dp or less, is stored at once, and
        // pending is synced to it.
        activity.setImeHeightField$app_release(height);
        activity.setImeHeightPending$app_release(height);
    }
}
