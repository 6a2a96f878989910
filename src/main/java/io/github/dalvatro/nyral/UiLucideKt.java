/*
 * Turns bundled vector icons into fixed-size bitmap drawables in a chosen color. Every method
 * takes the same steps: convert sizeDp to pixels with Ui.dp, load the resource with the activity's
 * theme, mutate and tint it, draw it into a square ARGB_8888 bitmap, and wrap that bitmap in a
 * BitmapDrawable. The result no longer scales or retints, so a new color or size needs a new call.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class UiLucideKt {
   public static final BitmapDrawable lucideDownload(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      // mutate gives this drawable its own state, so the tint does not leak into other users of
      // the same resource.
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_download, a.getTheme()).mutate();
      d.setTint(color);
      // ARGB_8888 keeps the alpha channel, so the area around the icon stays transparent; a sizeDp
      // that truncates to 0 px makes createBitmap throw.
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      // The bounds fill the whole bitmap, so the icon is drawn at px by px whatever its own size.
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }

   /**
    * Same steps as lucideDownload with lucide_brain; each call allocates a new bitmap and nothing
    * is cached.
    */
   public static final BitmapDrawable lucideBrain(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_brain, a.getTheme()).mutate();
      d.setTint(color);
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }

   /**
    * Same steps; with sizeDp 24 at density 2 the bitmap is 48 by 48 pixels.
    */
   public static final BitmapDrawable lucideX(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_x, a.getTheme()).mutate();
      d.setTint(color);
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }

   /**
    * Same steps with lucide_refresh_cw; color replaces the icon's tint for this copy only.
    */
   public static final BitmapDrawable lucideRefresh(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_refresh_cw, a.getTheme()).mutate();
      d.setTint(color);
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }

   public static final BitmapDrawable lucideBadgeCheck(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_badge_check, a.getTheme()).mutate();
      d.setTint(color);
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }

   /**
    * Same steps; the Activity supplies both the resources and the theme used to load lucide_eye.
    */
   public static final BitmapDrawable lucideEye(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_eye, a.getTheme()).mutate();
      d.setTint(color);
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }

   public static final BitmapDrawable lucideRoute(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_route, a.getTheme()).mutate();
      d.setTint(color);
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }

   /**
    * Same steps with lucide_trash, tinted with whatever color the caller passes.
    */
   public static final BitmapDrawable lucideTrash(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_trash, a.getTheme()).mutate();
      d.setTint(color);
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }

   public static final BitmapDrawable lucideWrench(Ui ui, Activity a, int color, int sizeDp) {
      int px = ui.dp(a, sizeDp);
      Drawable d = a.getResources().getDrawable(R.drawable.lucide_wrench, a.getTheme()).mutate();
      d.setTint(color);
      Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      d.setBounds(0, 0, px, px);
      d.draw(canvas);
      return new BitmapDrawable(a.getResources(), bmp);
   }
}
