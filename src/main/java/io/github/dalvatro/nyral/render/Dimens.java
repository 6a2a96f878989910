/*
 * Multiplies dp by the display density and truncates toward zero, so 3 dp at density 1.5 gives 4
 * px.
 */
package io.github.dalvatro.nyral.render;

import android.content.Context;

/** dp → 像素换算。 */
public final class Dimens {
    public static final Dimens INSTANCE = new Dimens();
    private Dimens() {}
    public int dp(Context context, int v) {
        return (int) (v * context.getResources().getDisplayMetrics().density);
    }
}
