/*
 * Theme contract that exposes colors as ints, grouped token objects, and corner radii computed
 * from a scale argument.
 */
package io.github.dalvatro.nyral;

public interface AppTheme {
    float btnCorner(float f);

    float bubbleCorner(float f);

    float cardCorner(float f);

    int getAccent();

    int getBg();

    int getBubbleAi();

    int getBubbleAiText();

    int getBubbleUser();

    int getBubbleUserText();

    int getDanger();

    int getDangerLight();

    int getDivider();

    int getId();

    int getInputBg();

    int getNameRes();

    int getPrimary();

    int getPrimaryLight();

    RadiusTokens getRadius();

    ShadowTokens getShadow();

    SpacingTokens getSpacing();

    int getStroke();

    int getSub();

    int getSurface();

    int getText();

    int getThinkBg();

    int getThinkText();

    TypeTokens getTypography();

    float inputCorner(float f);

    /**
     * Default corner bodies that implementations can delegate to; each multiplies the argument by
     * a fixed factor. Example: with 3.0, btnCorner gives 42, cardCorner 48, and bubbleCorner and
     * inputCorner 36.
     */
    public final class DefaultImpls {
        public static float btnCorner(AppTheme appTheme, float f) {
            return f * 14;
        }

        public static float bubbleCorner(AppTheme appTheme, float f) {
            return f * 12;
        }

        public static float cardCorner(AppTheme appTheme, float f) {
            return f * 16;
        }

        public static float inputCorner(AppTheme appTheme, float f) {
            return f * 12;
        }
    }
}
