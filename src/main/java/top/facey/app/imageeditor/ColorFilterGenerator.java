package top.facey.app.imageeditor;

import android.graphics.ColorMatrix;

/**
 * Builds one colour matrix from the four editor settings. Zero for all four gives the identity,
 * so an unchanged bar leaves the picture as it is.
 */
public class ColorFilterGenerator {

    /**
     * Luminance weights used to keep the grey axis fixed while hue and saturation change.
     */
    private static final float LUM_R = 0.213f;
    /**
     * The three weights sum to 1, so in every row of the hue matrix a grey pixel (R = G = B) keeps
     * its value.
     */
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    /**
     * Applies hue, then saturation, then contrast, then brightness. Brightness is added to every
     * channel (-255 to 255). Contrast scales around mid-grey by 1 + contrast / 100, so positive
     * values spread the channels apart and -100 leaves flat grey. Saturation -100 gives grey and
     * 100 doubles the colour. Hue turns the colour wheel by that many degrees.
     */
    public static ColorMatrix adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();
        // Hue 0 gives cos 1 and sin 0, which reduces the rotation below to the identity.
        double angle = Math.toRadians(hue);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Rotation about the grey axis, weighted by luminance so greys keep their brightness.
        cm.set(new float[]{
                LUM_R + cos * (1 - LUM_R) + sin * -LUM_R, LUM_G + cos * -LUM_G + sin * -LUM_G, LUM_B + cos * -LUM_B + sin * (1 - LUM_B), 0, 0,
                LUM_R + cos * -LUM_R + sin * 0.143f, LUM_G + cos * (1 - LUM_G) + sin * 0.140f, LUM_B + cos * -LUM_B + sin * -0.283f, 0, 0,
                LUM_R + cos * -LUM_R + sin * -(1 - LUM_R), LUM_G + cos * -LUM_G + sin * LUM_G, LUM_B + cos * (1 - LUM_B) + sin * LUM_B, 0, 0,
                0, 0, 0, 1, 0});

        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(1 + saturation / 100f);
        // postConcat applies the new matrix after those already in cm, which gives the hue,
        // saturation, contrast, brightness order.
        cm.postConcat(saturationMatrix);

        float scale = 1 + contrast / 100f;
        // Mid-grey stays put under contrast: with contrast 50, scale is 1.5 and shift is -63.75,
        // so 127.5 maps to 127.5 * 1.5 - 63.75 = 127.5 before brightness is added.
        float shift = 127.5f * (1 - scale) + brightness;
        cm.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0}));
        return cm;
    }
}
