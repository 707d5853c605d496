/*
 * Stand-in for the CAM16 colour-math constants of a colour library (androidx.core keeps its own
 * package-private), used by color/Cam16Color and color/ViewingConditions: sRGB linearisation and the
 * sRGB/XYZ/CAM16-RGB matrices (D65, XYZ scaled so that white has Y = 100).
 */
package colorutils;

public final class Cam16Constants {
    public static final float[][] RGB_TO_XYZ = {
            {0.41233895f, 0.35762064f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.95034478f}};

    public static final float[][] XYZ_TO_CAM16RGB = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};

    /** Inverse of XYZ_TO_CAM16RGB. */
    public static final float[][] CAM16RGB_TO_XYZ = {
            {1.86206786f, -1.01125463f, 0.14918678f},
            {0.38752654f, 0.62144744f, -0.00897399f},
            {-0.0158415f, -0.03412294f, 1.04996444f}};

    /** An sRGB channel (0..255) as linear light (0..100). */
    public static float linearize(int channel) {
        float value = channel / 255f;
        float linear = value <= 0.04045f ? value / 12.92f : (float) Math.pow((value + 0.055f) / 1.055f, 2.4);
        return linear * 100f;
    }
}
