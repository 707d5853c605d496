/*
 * Converts between packed ARGB colors and CAM16 appearance values (lightness J, chroma C, hue h),
 * plus CAM16-UCS coordinates J*, a*, b*. fromArgb runs the forward model under
 * ViewingConditions.DEFAULT: linearize sRGB, go to XYZ, then to adapted and compressed responses,
 * from which hue, lightness and chroma follow. fromJch skips the model and only derives the UCS
 * coordinates. toArgb inverts the model from hue, chroma and lightness under caller-given
 * conditions back to XYZ and then to a color int through ColorUtils. The alpha bits of an input
 * color are not read.
 */
package color;

import android.graphics.Color;

import colorutils.Cam16Constants;
import androidx.core.graphics.ColorUtils;

/**
 * CAM16, a color appearance model. Colors are not just defined by their hex code, but rather, a hex
 * code and viewing conditions.
 *
 * <p>CAM16 instances also have coordinates in the CAM16-UCS color space.
 */
public final class Cam16Color {
	// Dimensions
	// Lightness
	public final float lightness;
	// Chroma
	public final float chroma;
	// Hue
	public final float hue;
	// CAM16-UCS lightness (J*)
	public final float jStar;
	// CAM16-UCS coordinates
	public final float opponentA;
	public final float opponentB;

	/**
	 * Stores the values as given with no checks; the argument order starts with hue, unlike the
	 * field order, and toArgb reads only hue, chroma and lightness.
	 */
	public Cam16Color(float hue, float chroma, float lightness, float jStar, float opponentA, float opponentB) {
		this.hue = hue;
		this.chroma = chroma;
		this.lightness = lightness;
		this.jStar = jStar;
		this.opponentA = opponentA;
		this.opponentB = opponentB;
	}

	// Converts an ARGB color to CAM16, assuming the default viewing conditions.
	public static Cam16Color fromArgb(int argb) {
		// Fixed conditions, so values from this method assume the defaults whatever toArgb is
		// later given.
		ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
		// Linearize sRGB
		float fr = Cam16Constants.linearize(Color.red(argb));
		// Each 0 to 255 channel is passed to Cam16Constants.linearize separately; the alpha byte
		// is never extracted.
		float fg = Cam16Constants.linearize(Color.green(argb));
		float fb = Cam16Constants.linearize(Color.blue(argb));

		// RGB_TO_XYZ
		float fx = fr * Cam16Constants.RGB_TO_XYZ[0][0] + fg * Cam16Constants.RGB_TO_XYZ[0][1] + fb * Cam16Constants.RGB_TO_XYZ[0][2];
		float fy = fr * Cam16Constants.RGB_TO_XYZ[1][0] + fg * Cam16Constants.RGB_TO_XYZ[1][1] + fb * Cam16Constants.RGB_TO_XYZ[1][2];
		float fz = fr * Cam16Constants.RGB_TO_XYZ[2][0] + fg * Cam16Constants.RGB_TO_XYZ[2][1] + fb * Cam16Constants.RGB_TO_XYZ[2][2];

		// XYZ_TO_CAM16RGB
		float rT = fx * Cam16Constants.XYZ_TO_CAM16RGB[0][0] + fy * Cam16Constants.XYZ_TO_CAM16RGB[0][1] + fz * Cam16Constants.XYZ_TO_CAM16RGB[0][2];
		float gT = fx * Cam16Constants.XYZ_TO_CAM16RGB[1][0] + fy * Cam16Constants.XYZ_TO_CAM16RGB[1][1] + fz * Cam16Constants.XYZ_TO_CAM16RGB[1][2];
		float bT = fx * Cam16Constants.XYZ_TO_CAM16RGB[2][0] + fy * Cam16Constants.XYZ_TO_CAM16RGB[2][1] + fz * Cam16Constants.XYZ_TO_CAM16RGB[2][2];
		// Chromatic adaptation scales each channel by its own factor from the viewing conditions.
		float rD = viewingConditions.rgbD[0] * rT;
		float gD = viewingConditions.rgbD[1] * gT;
		float bD = viewingConditions.rgbD[2] * bT;
		// Abs keeps pow off negative bases, which would give NaN; the sign is put back on the next
		// lines.
		float rAF = (float) Math.pow((viewingConditions.fl * Math.abs(rD)) / 100.0, 0.42);
		float gAF = (float) Math.pow((viewingConditions.fl * Math.abs(gD)) / 100.0, 0.42);
		float bAF = (float) Math.pow((viewingConditions.fl * Math.abs(bD)) / 100.0, 0.42);
		// The compression 400*x/(27.13+x) approaches but never reaches 400 in magnitude, which is
		// the bound toArgb relies on when inverting it.
		float rA = (400f * rAF * Math.signum(rD)) / (27.13f + rAF);
		float gA = (400f * gAF * Math.signum(gD)) / (27.13f + gAF);
		float bA = (400f * bAF * Math.signum(bD)) / (27.13f + bAF);
		// a is the red-green opponent axis and b the yellow-blue one; u feeds the chroma
		// denominator and p2 the achromatic response.
		float a = (float) (11.0 * rA + -12.0 * gA + bA) / 11.0f;
		float b = (float) (rA + gA - 2.0 * bA) / 9.0f;
		float u = (20.0f * rA + 20.0f * gA + 21.0f * bA) / 20.0f;
		float p2 = (40.0f * rA + 20.0f * gA + bA) / 20.0f;
		float atan2 = (float) Math.atan2(b, a);
		float atanDegrees = (atan2 * 180.0f) / (float) Math.PI;
		// atan2 gives -180 to 180 degrees, which is mapped into 0 to 360; -90 becomes 270.
		float hue = atanDegrees < 0 ? atanDegrees + 360 : (atanDegrees >= 360 ? atanDegrees - 360 : atanDegrees);
		float hueRadians = (hue * (float) Math.PI) / 180.0f;
		// The achromatic response A sets J = 100*(A/Aw)^(c*z), so a response equal to the white's
		// aw gives J = 100.
		float ac = p2 * viewingConditions.nbb;
		float j = 100.0f * (float) Math.pow(ac / viewingConditions.aw, viewingConditions.c * viewingConditions.z);
		// Hues below 20.14 degrees are moved up by 360 before the eccentricity factor, so 10
		// becomes 370.
		float huePrime = hue < 20.14 ? hue + 360 : hue;
		// Since cosine lies in -1 to 1, the eccentricity factor lies between 0.7 and 1.2.
		float eHue = 0.25f * (float) (Math.cos((huePrime * Math.PI) / 180.0 + 2.0) + 3.8);
		float p1 = eHue * 3846.1538f * viewingConditions.nc * viewingConditions.ncb;
		// t grows with the distance sqrt(a*a+b*b) from the neutral axis; a gray with a = b = 0
		// gives t = 0 and so chroma 0.
		float t = p1 * (float) Math.sqrt(a * a + b * b) / (u + 0.305f);
		float alpha = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73) * (float) Math.pow(t, 0.9);
		float c = alpha * (float) Math.sqrt(j / 100.0);
		// Colorfulness M is chroma times fLRoot, and the next line compresses J as
		// 1.7J/(1+0.007J), so J = 100 gives J* = 100 and J = 50 gives about 62.96.
		float mColor = c * viewingConditions.fLRoot;

		// Use the modified CAM16 space, CAM16-UCS
		float jStar = 1.7f * j / (0.007f * j + 1.0f);
		// Log compression of M gives M*; M = 0 gives M* = 0, which puts grays at a* = b* = 0.
		float mStar = (float) Math.log(1.0f + 0.0228f * mColor) * 43.85965f;
		// a* and b* are the polar point with radius M* at the hue angle.
		float aStar = mStar * (float) Math.cos(hueRadians);
		float bStar = mStar * (float) Math.sin(hueRadians);

		return new Cam16Color(hue, c, j, jStar, aStar, bStar);
	}

	/**
	 * Creates a color from CAM16 lightness, chroma and hue, assuming the default viewing conditions.
	 */
	public static Cam16Color fromJch(float lightness, float chroma, float hue) {
		ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
		float hRad = (hue * (float) Math.PI) / 180.0f;
		// Colorfulness comes from the default conditions, so a* and b* assume them even if toArgb
		// later uses other conditions.
		float mColor = chroma * viewingConditions.fLRoot;
		// Use the modified CAM16 space, CAM16-UCS
		float jStar = 1.7f * lightness / (0.007f * lightness + 1.0f);
		// Uses the same J* and M* formulas as fromArgb, so both factories place a given J, C, h at
		// the same UCS point.
		float mStar = (float) Math.log(mColor * 0.0228 + 1.0) * 43.85965f;
		float aStar = mStar * (float) Math.cos(hRad);
		float bStar = mStar * (float) Math.sin(hRad);
		return new Cam16Color(hue, chroma, lightness, jStar, aStar, bStar);
	}

	/**
	 * Converts this color to ARGB under the given viewing conditions.
	 */
	public int toArgb(ViewingConditions vc) {
		// Undoes C = alpha*sqrt(J/100); zero chroma or lightness gives alpha 0, which avoids a
		// division by zero at J = 0.
		float alpha = (chroma == 0.0 || lightness == 0.0) ? 0.0f : chroma / (float) Math.sqrt(lightness / 100.0);
		// Inverts alpha = k*t^0.9 with k = (1.64-0.29^n)^0.73.
		float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73), 1.0 / 0.9);
		float hRad = (hue * (float) Math.PI) / 180.0f;
		float eHue = (float) (Math.cos(hRad + 2.0) + 3.8) * 0.25f;
		// Inverts J = 100*(A/Aw)^(c*z) to recover the achromatic response.
		float ac = vc.aw * (float) Math.pow(lightness / 100.0, 1.0 / vc.c / vc.z);
		float p1 = eHue * 3846.1538f * vc.nc * vc.ncb;
		float p2 = (ac / vc.nbb);
		// Solves the forward t equation for the opponent magnitude gamma along the hue direction;
		// t = 0 gives gamma 0 and thus a gray.
		float gamma = 23 * (p2 + 0.305f) * t / (108 * t * (float) Math.sin(hRad) + (11 * t * (float) Math.cos(hRad) + 23 * p1));
		float a = gamma * (float) Math.cos(hRad);
		float b = gamma * (float) Math.sin(hRad);
		// Solves back from p2, a and b to the three compressed responses.
		float rA = (460 * p2 + 451 * a + 288 * b) / 1403;
		float gA = (460 * p2 - 891 * a - 261 * b) / 1403;
		float bA = (460 * p2 - 220 * a - 6300 * b) / 1403;

		// If |rA| exceeds 400, the denominator turns negative. Clamping to 0 keeps pow from
		// returning NaN.
		float rBase = (float) Math.max(0.0, (27.13 * Math.abs(rA)) / (400.0 - Math.abs(rA)));
		// Inverts the 400*x/(27.13+x) compression and the fl scaling, then restores the sign that
		// the forward direction removed.
		float rCScaled = Math.signum(rA) * (100.0f / vc.fl) * (float) Math.pow(rBase, 1.0 / 0.42);
		float gBase = (float) Math.max(0.0, (27.13 * Math.abs(gA)) / (400.0 - Math.abs(gA)));
		float gCScaled = Math.signum(gA) * (100.0f / vc.fl) * (float) Math.pow(gBase, 1.0 / 0.42);
		float bBase = (float) Math.max(0.0, (27.13 * Math.abs(bA)) / (400.0 - Math.abs(bA)));
		float bCScaled = Math.signum(bA) * (100.0f / vc.fl) * (float) Math.pow(bBase, 1.0 / 0.42);

		// Undoes the per-channel chromatic adaptation.
		float rC = rCScaled / vc.rgbD[0];
		float gC = gCScaled / vc.rgbD[1];
		float bC = bCScaled / vc.rgbD[2];
		// CAM16RGB_TO_XYZ
		float x = rC * Cam16Constants.CAM16RGB_TO_XYZ[0][0] + gC * Cam16Constants.CAM16RGB_TO_XYZ[0][1] + bC * Cam16Constants.CAM16RGB_TO_XYZ[0][2];
		float y = rC * Cam16Constants.CAM16RGB_TO_XYZ[1][0] + gC * Cam16Constants.CAM16RGB_TO_XYZ[1][1] + bC * Cam16Constants.CAM16RGB_TO_XYZ[1][2];
		float z = rC * Cam16Constants.CAM16RGB_TO_XYZ[2][0] + gC * Cam16Constants.CAM16RGB_TO_XYZ[2][1] + bC * Cam16Constants.CAM16RGB_TO_XYZ[2][2];

		// ColorUtils turns the XYZ triple into an sRGB color int.
		return ColorUtils.XYZToColor(x, y, z);
	}
}
