/*
 * Stand-in for the CAM16 viewing conditions of a colour library (androidx.core keeps its own
 * package-private), with the values color/Cam16Color reads. DEFAULT: D65 white, a mid-grey background
 * (L* 50), adapting luminance of that grey under 200 lux, average surround.
 */
package color;

import colorutils.Cam16Constants;

public final class ViewingConditions {
    public static final ViewingConditions DEFAULT = new ViewingConditions(
            new float[] {95.047f, 100f, 108.883f},
            (float) (200.0 / Math.PI * yFromLstar(50f) / 100.0),
            yFromLstar(50f),
            1.0f, 0.69f, 1.0f);

    public final float aw;
    public final float nbb;
    public final float ncb;
    public final float c;
    public final float nc;
    public final float n;
    public final float fl;
    public final float fLRoot;
    public final float z;
    public final float[] rgbD;

    /**
     * @param whitePoint XYZ of the white (Y = 100)
     * @param adaptingLuminance luminance of the adapting field in cd/m2
     * @param backgroundY relative luminance Y of the background
     * @param f degree-of-adaptation factor of the surround
     * @param c impact of the surround
     * @param nc chromatic induction factor of the surround
     */
    public ViewingConditions(float[] whitePoint, float adaptingLuminance, float backgroundY, float f, float c, float nc) {
        float[][] m = Cam16Constants.XYZ_TO_CAM16RGB;
        float[] rgbW = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbW[i] = whitePoint[0] * m[i][0] + whitePoint[1] * m[i][1] + whitePoint[2] * m[i][2];
        }
        // The adaptation degree is always worked out from the luminance here; the library's make
        // can instead discount the illuminant, which sets it to 1.
        float d = f * (1f - (1f / 3.6f) * (float) Math.exp((-adaptingLuminance - 42f) / 92f));
        d = Math.max(0f, Math.min(1f, d));
        rgbD = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbD[i] = d * (whitePoint[1] / rgbW[i]) + 1f - d;
        }
        float k = 1f / (5f * adaptingLuminance + 1f);
        float k4 = k * k * k * k;
        float k4F = 1f - k4;
        fl = k4 * adaptingLuminance + 0.1f * k4F * k4F * (float) Math.cbrt(5.0 * adaptingLuminance);
        n = backgroundY / whitePoint[1];
        z = 1.48f + (float) Math.sqrt(n);
        nbb = 0.725f / (float) Math.pow(n, 0.2);
        ncb = nbb;
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            float p = (float) Math.pow(fl * rgbD[i] * rgbW[i] / 100.0, 0.42);
            rgbA[i] = 400f * p / (p + 27.13f);
        }
        aw = (2f * rgbA[0] + rgbA[1] + 0.05f * rgbA[2]) * nbb;
        fLRoot = (float) Math.pow(fl, 0.25);
        this.c = c;
        this.nc = nc;
    }

    /** Relative luminance Y (0..100) of a CIE L*. */
    static float yFromLstar(float lstar) {
        float fy = (lstar + 16f) / 116f;
        return 100f * (lstar > 8f ? fy * fy * fy : lstar / 903.2963f);
    }
}
