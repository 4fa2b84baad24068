/*
 * Converts colors between packed ARGB integers and CAM16 appearance attributes. fromInt runs the
 * forward model under ViewingConditions.DEFAULT: sRGB channels are linearized, mixed into XYZ and
 * then into cone responses, scaled by rgbD, compressed by the fl-dependent nonlinearity, and
 * reduced to opponent axes that yield hue, lightness j and chroma. fromJch builds an instance
 * straight from lightness, chroma and hue. toInt runs the model backwards under caller-supplied
 * viewing conditions and ends in XyzColors.toColor.
 */
package color;

import android.graphics.Color;

import colorspace.XyzColors;

/** CAM16 color. */
public final class Cam16 {
  /**
   * Hue angle in degrees; fromInt keeps it in [0, 360), fromJch stores whatever it is given.
   */
  public final float hue;
  public final float chroma;
  public final float j;
  /**
   * Both factories derive this from j alone as 1.7·j/(0.007·j + 1); for j = 50 that is 85/1.35 ≈
   * 62.96.
   */
  public final float q;
  /**
   * Both factories fill m and s with the cosine and sine components of the log-compressed
   * colorfulness mstar at the hue angle; toInt reads neither.
   */
  public final float m;
  public final float s;

  public Cam16(float hue, float chroma, float j, float q, float m, float s) {
    this.hue = hue;
    this.chroma = chroma;
    this.j = j;
    this.q = q;
    this.m = m;
    this.s = s;
  }

  /**
   * @param argb ARGB representation of a color.
   * @return CAM16 color.
   */
  public static Cam16 fromInt(int argb) {
    ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
    // Linearized sRGB components to XYZ.
    float redL = CamUtils.linearized(Color.red(argb));
    float greenL = CamUtils.linearized(Color.green(argb));
    float blueL = CamUtils.linearized(Color.blue(argb));
    float[][] toXyz = CamUtils.SRGB_TO_XYZ;
    float x = toXyz[0][0] * redL + toXyz[0][1] * greenL + toXyz[0][2] * blueL;
    float y = toXyz[1][0] * redL + toXyz[1][1] * greenL + toXyz[1][2] * blueL;
    float z = toXyz[2][0] * redL + toXyz[2][1] * greenL + toXyz[2][2] * blueL;

    // XYZ to cone responses.
    float[][] toCam = CamUtils.XYZ_TO_CAM16RGB;
    float rT = toCam[0][0] * x + toCam[0][1] * y + toCam[0][2] * z;
    float gT = toCam[1][0] * x + toCam[1][1] * y + toCam[1][2] * z;
    float bT = toCam[2][0] * x + toCam[2][1] * y + toCam[2][2] * z;

    // Chromatic adaptation: each cone response is scaled by its own per-channel factor from the
    // viewing conditions.
    float[] rgbD = viewingConditions.rgbD;
    float rD = rgbD[0] * rT;
    float gD = rgbD[1] * gT;
    float bD = rgbD[2] * bT;

    float fl = viewingConditions.fl;
    // The power is taken on magnitudes and the sign restored afterwards, because Math.pow of a
    // negative base with exponent 0.42 would give NaN.
    float rAF = (float) Math.pow(Math.abs(rD) * fl / 100.0, 0.42);
    float gAF = (float) Math.pow(Math.abs(gD) * fl / 100.0, 0.42);
    float bAF = (float) Math.pow(Math.abs(bD) * fl / 100.0, 0.42);
    float rA = Math.signum(rD) * 400.0f * rAF / (rAF + 27.13f);
    float gA = Math.signum(gD) * 400.0f * gAF / (gAF + 27.13f);
    float bA = Math.signum(bD) * 400.0f * bAF / (bAF + 27.13f);

    // a and b are the red-green and yellow-blue opponent axes; u feeds the chroma denominator, and
    // p2 scaled by nbb becomes the achromatic response ac.
    float a = (float) (11.0 * rA + -12.0 * gA + bA) / 11.0f;
    float b = (float) (rA + gA - 2.0 * bA) / 9.0f;
    float u = (20.0f * rA + 20.0f * gA + 21.0f * bA) / 20.0f;
    float p2 = (40.0f * rA + 20.0f * gA + bA) / 20.0f;

    // atan2 can return a negative angle, which is shifted up one turn; for example -30° becomes
    // 330°.
    float hue = (float) Math.atan2(b, a) * 180.0f / (float) Math.PI;
    if (hue < 0.0f) {
      hue += 360.0f;
    } else if (hue >= 360.0f) {
      hue -= 360.0f;
    }
    float hueRadians = hue * (float) Math.PI / 180.0f;

    float ac = p2 * viewingConditions.nbb;
    // Lightness is ac relative to white (aw) raised to surround·z, times 100, so ac equal to aw
    // gives j = 100.
    float j =
        (float) Math.pow(ac / viewingConditions.aw, viewingConditions.surround * viewingConditions.z)
            * 100.0f;

    float huePrime = (hue < 20.14) ? hue + 360.0f : hue;
    // t combines the hue eccentricity factor, the nc and ncb inductions and the opponent magnitude
    // sqrt(a² + b²), divided by u + 0.305.
    float t =
        (float) (Math.cos(huePrime * Math.PI / 180.0 + 2.0) + 3.8)
            * 0.25f
            * 3846.1538f
            * viewingConditions.nc
            * viewingConditions.ncb
            * (float) Math.sqrt(b * b + a * a)
            / (u + 0.305f);
    float alpha =
        (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73)
            * (float) Math.pow(t, 0.9);
    // Chroma scales alpha by the square root of relative lightness, so j = 0 gives chroma 0.
    float chroma = alpha * (float) Math.sqrt(j / 100.0);

    // mstar is a log compression of flRoot·chroma; chroma 0 gives log(1) = 0, so astar and bstar
    // are both 0.
    float mstar = (float) Math.log(viewingConditions.flRoot * chroma * 0.0228f + 1.0f) * 43.85965f;
    float astar = mstar * (float) Math.cos(hueRadians);
    float bstar = mstar * (float) Math.sin(hueRadians);
    return new Cam16(hue, chroma, j, 1.7f * j / (0.007f * j + 1.0f), astar, bstar);
  }

  /**
   * @param j CAM16 lightness.
   * @param c CAM16 chroma.
   * @param h CAM16 hue.
   * @return CAM16 color.
   */
  public static Cam16 fromJch(float j, float c, float h) {
    ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
    // Repeats only the tail of fromInt from a given chroma, skipping the forward model entirely.
    float m = viewingConditions.flRoot * c;
    float mstar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965f;
    double hueRadians = (float) Math.PI * h / 180.0f;
    float astar = mstar * (float) Math.cos(hueRadians);
    float bstar = mstar * (float) Math.sin(hueRadians);
    return new Cam16(h, c, j, 1.7f * j / (0.007f * j + 1.0f), astar, bstar);
  }

  /**
   * @param viewingConditions information about the environment where the color was observed.
   * @return ARGB representation of color.
   */
  public final int toInt(ViewingConditions viewingConditions) {
    // Inverts chroma = alpha·sqrt(j/100); the zero guard avoids 0/0 when j is 0 and gives gray
    // inputs alpha 0.
    float alpha =
        (chroma == 0.0 || j == 0.0)
            ? 0.0f
            : chroma / (float) Math.sqrt(j / 100.0);

    // Undoes alpha = k·t^0.9 by dividing out k and raising the result to 1/0.9.
    float t =
        (float)
            Math.pow(
                alpha / Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73), 1 / 0.9);
    float hRad = hue * (float) Math.PI / 180.0f;

    float eHue = (float) (Math.cos(hRad + 2.0) + 3.8) * 0.25f;
    // Inverts the lightness formula of fromInt to recover the achromatic response from j.
    float ac =
        viewingConditions.aw
            * (float) Math.pow(j / 100.0, 1.0 / viewingConditions.surround / viewingConditions.z);
    float p1 = eHue * (50000.0f / 13.0f) * viewingConditions.nc * viewingConditions.ncb;
    float p2 = (ac / viewingConditions.nbb);
    // gamma is the opponent magnitude that, together with p2 and the hue direction, reproduces t;
    // a and b are its components along the hue angle.
    float gamma =
        23.0f
            * (p2 + 0.305f)
            * t
            / (23.0f * p1 + 11.0f * t * (float) Math.cos(hRad) + 108.0f * t * (float) Math.sin(hRad));
    float a = gamma * (float) Math.cos(hRad);
    float b = gamma * (float) Math.sin(hRad);
    // These combinations invert the opponent and achromatic sums of fromInt, giving back the
    // compressed cone responses.
    float rA = (460.0f * p2 + 451.0f * a + 288.0f * b) / 1403.0f;
    float gA = (460.0f * p2 - 891.0f * a - 261.0f * b) / 1403.0f;
    float bA = (460.0f * p2 - 220.0f * a - 6300.0f * b) / 1403.0f;

    // Inverse of the 400·x/(x + 27.13) compression on magnitudes; max(0, …) keeps the pow base
    // nonnegative and the sign is restored after.
    float rCBase = (float) Math.max(0, (27.13 * Math.abs(rA)) / (400.0 - Math.abs(rA)));
    float rC = Math.signum(rA) * (100.0f / viewingConditions.fl) * (float) Math.pow(rCBase, 1.0 / 0.42);
    float gCBase = (float) Math.max(0, (27.13 * Math.abs(gA)) / (400.0 - Math.abs(gA)));
    float gC = Math.signum(gA) * (100.0f / viewingConditions.fl) * (float) Math.pow(gCBase, 1.0 / 0.42);
    float bCBase = (float) Math.max(0, (27.13 * Math.abs(bA)) / (400.0 - Math.abs(bA)));
    float bC = Math.signum(bA) * (100.0f / viewingConditions.fl) * (float) Math.pow(bCBase, 1.0 / 0.42);
    // Dividing by rgbD undoes the chromatic adaptation before the matrix back to XYZ.
    float rF = rC / viewingConditions.rgbD[0];
    float gF = gC / viewingConditions.rgbD[1];
    float bF = bC / viewingConditions.rgbD[2];

    float[][] toXyz = CamUtils.CAM16RGB_TO_XYZ;
    float x = toXyz[0][0] * rF + toXyz[0][1] * gF + toXyz[0][2] * bF;
    float y = toXyz[1][0] * rF + toXyz[1][1] * gF + toXyz[1][2] * bF;
    float z = toXyz[2][0] * rF + toXyz[2][1] * gF + toXyz[2][2] * bF;

    return XyzColors.toColor(x, y, z);
  }
}
