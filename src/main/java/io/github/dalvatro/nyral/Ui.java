/*
 * Holds the app's shared look: fixed spacing, radius and font-size constants plus theme colors
 * kept in static volatile fields. The colors are seeded from DefaultTheme when the class loads and
 * replaced together by applyTheme, which also pushes matching colors into MdSpannable. The getters
 * and setters on INSTANCE read and write those same static fields. Two view helpers live here too:
 * a span that draws a glowing dot and a scroll view with a height cap.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.widget.ScrollView;

public final class Ui {
   /**
    * Spacing steps rise by 4 from SP1 to SP6, and the R_ and FS_ groups below follow the same
    * small-to-large order.
    */
   public static final int SP1 = 4;
   public static final int SP2 = 8;
   public static final int SP3 = 12;
   public static final int SP4 = 16;
   public static final int SP5 = 20;
   public static final int SP6 = 24;
   public static final int R_SM = 8;
   public static final int R_MD = 12;
   public static final int R_LG = 16;
   public static final float FS_CAP = 11.0F;
   public static final float FS_SM = 13.0F;
   public static final float FS_BASE = 15.0F;
   public static final float FS_LG = 17.0F;
   public static final int USER_FOLD_LINES = 6;
   /**
    * The constructor is private, so this is the only instance, and its accessors touch static
    * fields, so the state is global.
    */
   public static final Ui INSTANCE = new Ui();
   /**
    * Volatile, so a color set on one thread is seen by the next read on any thread; each field
    * stands alone, with no consistency across the group.
    */
   private static volatile int BG;
   private static volatile int PRIMARY;
   private static volatile int PRIMARY_LIGHT;
   private static volatile int TEXT;
   private static volatile int SUB;
   private static volatile int DIVIDER;
   private static volatile int INPUT_BG;
   private static volatile int STROKE;
   private static volatile int DANGER;
   private static volatile int DANGER_LIGHT;
   private static volatile int SURFACE;
   /**
    * GREEN and OK are never written and are not changed by applyTheme.
    */
   private static final int GREEN = -16718218;
   private static final int OK = -13318311;

   // Colors start out from the default theme until applyTheme is called.
   static {
      BaseTheme theme = DefaultTheme.INSTANCE;
      BG = theme.getBg();
      PRIMARY = theme.getPrimary();
      PRIMARY_LIGHT = theme.getPrimaryLight();
      TEXT = theme.getText();
      SUB = theme.getSub();
      DIVIDER = theme.getDivider();
      INPUT_BG = theme.getInputBg();
      STROKE = theme.getStroke();
      DANGER = theme.getDanger();
      DANGER_LIGHT = theme.getDangerLight();
      SURFACE = theme.getSurface();
   }

   private Ui() {
   }

   public final int getBG() {
      return BG;
   }

   public final void setBG(int value) {
      BG = value;
   }

   public final int getPRIMARY() {
      return PRIMARY;
   }

   public final void setPRIMARY(int value) {
      PRIMARY = value;
   }

   public final int getPRIMARY_LIGHT() {
      return PRIMARY_LIGHT;
   }

   public final void setPRIMARY_LIGHT(int value) {
      PRIMARY_LIGHT = value;
   }

   public final int getTEXT() {
      return TEXT;
   }

   public final void setTEXT(int value) {
      TEXT = value;
   }

   public final int getSUB() {
      return SUB;
   }

   public final void setSUB(int value) {
      SUB = value;
   }

   public final int getDIVIDER() {
      return DIVIDER;
   }

   public final void setDIVIDER(int value) {
      DIVIDER = value;
   }

   public final int getINPUT_BG() {
      return INPUT_BG;
   }

   public final void setINPUT_BG(int value) {
      INPUT_BG = value;
   }

   public final int getSTROKE() {
      return STROKE;
   }

   public final void setSTROKE(int value) {
      STROKE = value;
   }

   public final int getDANGER() {
      return DANGER;
   }

   public final void setDANGER(int value) {
      DANGER = value;
   }

   public final int getDANGER_LIGHT() {
      return DANGER_LIGHT;
   }

   public final void setDANGER_LIGHT(int value) {
      DANGER_LIGHT = value;
   }

   public final int getSURFACE() {
      return SURFACE;
   }

   public final void setSURFACE(int value) {
      SURFACE = value;
   }

   public final int getGREEN() {
      return GREEN;
   }

   public final int getOK() {
      return OK;
   }

   /**
    * Scales a dp count by the screen density and truncates toward zero: 3 at density 1.5 gives
    * 4.5, returned as 4.
    */
   public final int dp(Activity a, int value) {
      return (int)((float)value * a.getResources().getDisplayMetrics().density);
   }

   /**
    * Copies every theme color in the same order as the static block, then updates MdSpannable;
    * only later reads of the getters see the new values.
    */
   public final void applyTheme(AppTheme t) {
      BG = t.getBg();
      PRIMARY = t.getPrimary();
      PRIMARY_LIGHT = t.getPrimaryLight();
      TEXT = t.getText();
      SUB = t.getSub();
      DIVIDER = t.getDivider();
      INPUT_BG = t.getInputBg();
      STROKE = t.getStroke();
      DANGER = t.getDanger();
      DANGER_LIGHT = t.getDangerLight();
      SURFACE = t.getSurface();
      MdSpannable spannable = MdSpannable.INSTANCE;
      spannable.setHeadingColor(t.getText());
      spannable.setLinkColor(t.getPrimary());
      int sub = t.getSub();
      // The quote bar reuses SUB's red, green and blue at alpha 89 of 255, about 35% opacity.
      spannable.setQuoteBarColor(Color.argb(89, Color.red(sub), Color.green(sub), Color.blue(sub)));
   }

   /**
    * Sizes are given in dp and converted here; the trailing gap is always 1 dp.
    */
   public final CenterDotSpan centerDot(Activity a, int color, int sizeDp) {
      return new CenterDotSpan(color, this.dp(a, sizeDp), this.dp(a, 1));
   }

   // Draws a dot with a translucent glow, centered vertically in the line.
   public static final class CenterDotSpan extends ReplacementSpan {
      private final int color;
      private final int sizePx;
      private final int gapPx;
      private final float coreR;
      private final float glowR;
      private final int glowColor;

      public CenterDotSpan(int color, int sizePx, int gapPx) {
         super();
         this.color = color;
         this.sizePx = sizePx;
         this.gapPx = gapPx;
         // The core radius is half of sizePx and the glow radius is 1.5 times that, so sizePx 8
         // gives coreR 4 and glowR 6.
         this.coreR = (float)sizePx / 2.0F;
         this.glowR = this.coreR * 1.5F;
         // The glow uses the same hue at alpha 110 of 255, about 43% opacity.
         this.glowColor = Color.argb(110, Color.red(color), Color.green(color), Color.blue(color));
      }

      @Override
      public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
         // Centers on the midpoint of the line's top and bottom rather than on the baseline y.
         float centerY = (float)(top + bottom) / 2.0F;
         // Shifting by glowR puts the glow circle's left edge at the span's start x.
         x += this.glowR;
         int savedColor = paint.getColor();
         paint.setAntiAlias(true);
         // The glow is drawn first so the opaque core lands on top of it.
         paint.setColor(this.glowColor);
         canvas.drawCircle(x, centerY, this.glowR, paint);
         paint.setColor(this.color);
         canvas.drawCircle(x, centerY, this.coreR, paint);
         // The paint is shared with the surrounding text, so its color is put back.
         paint.setColor(savedColor);
      }

      @Override
      public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
         // Width is the glow diameter plus the gap, truncated: glowR 6 and gap 2 give 14 px. fm is
         // left untouched, so line height does not change.
         return (int)(this.glowR * 2.0F) + this.gapPx;
      }
   }

   public static final class MaxHeightScrollView extends ScrollView {
      private final int maxHeight;

      public MaxHeightScrollView(Context context, int maxHeight) {
         super(context);
         this.maxHeight = maxHeight;
      }

      // Caps the measured height at maxHeight.
      @Override
      public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         int mode = MeasureSpec.getMode(heightMeasureSpec);
         int size = MeasureSpec.getSize(heightMeasureSpec);
         // Mode 0 is UNSPECIFIED, and Integer.MIN_VALUE is the AT_MOST flag, so with no parent
         // limit the view may grow up to maxHeight.
         if (mode == 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, Integer.MIN_VALUE);
         } else if (size > this.maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, Integer.MIN_VALUE);
         }

         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
