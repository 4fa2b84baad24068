/*
 * Derives every CAM16 term once, in the private constructor, from an XYZ white point, an adapting
 * luminance and a background L*, so DEFAULT is the only instance and all fields are final. The
 * surround is always average, whatever the inputs. The white's cone responses come from
 * CamUtils.XYZ_TO_CAM16RGB and feed both rgbD and aw.
 */
package color;

/** The CAM16 viewing conditions that colours are seen under. */
public final class ViewingConditions {
  /**
   * D65 white, an adapting luminance of (200/π)·Y/100 where Y is the luminance of L* 50, a
   * background of L* 50, an average surround and the illuminant not discounted.
   */
  public static final ViewingConditions DEFAULT =
      new ViewingConditions(
          new float[] {95.047f, 100.0f, 108.883f}, (float) (200.0 / Math.PI * yFromLstar(50.0) / 100.0), 50.0f);

  public final float n;
  public final float aw;
  public final float nbb;
  public final float ncb;
  public final float nc;
  /** The surround's exponent c. */
  public final float surround;
  public final float z;
  public final float fl;
  public final float flRoot;
  public final float[] rgbD;

  private ViewingConditions(float[] whitePoint, float adaptingLuminance, float backgroundLstar) {
    // An average surround: F 1.0, so c 0.69 and Nc 1.0.
    float f = 1.0f;
    surround = 0.69f;
    nc = f;
    // Degree of adaptation D. For DEFAULT the adapting luminance is about 11.73, so the
    // exponential term is exp(−0.584) ≈ 0.558 and D ≈ 1 − 0.558/3.6 ≈ 0.845.
    float d = f * (1.0f - (1.0f / 3.6f) * (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f));
    d = Math.max(0.0f, Math.min(1.0f, d));
    float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
    float k4 = k * k * k * k;
    // For DEFAULT, k ≈ 0.0168 makes k⁴ negligible, so fl ≈ 0.1·cbrt(58.63) ≈ 0.389.
    fl = k4 * adaptingLuminance
        + 0.1f * (1.0f - k4) * (1.0f - k4) * (float) Math.cbrt(5.0 * adaptingLuminance);
    flRoot = (float) Math.pow(fl, 0.25);
    // Background Y over white Y. For DEFAULT this is 18.42/100 ≈ 0.184, which gives z ≈ 1.909 and
    // nbb ≈ 1.017.
    n = (float) yFromLstar(backgroundLstar) / whitePoint[1];
    z = 1.48f + (float) Math.sqrt(n);
    nbb = 0.725f / (float) Math.pow(n, 0.2);
    ncb = nbb;
    // The white point's cone responses, their adaptation factors and adapted responses.
    float[][] m = CamUtils.XYZ_TO_CAM16RGB;
    rgbD = new float[3];
    float[] rgbA = new float[3];
    for (int i = 0; i < 3; i++) {
      float rgbW = m[i][0] * whitePoint[0] + m[i][1] * whitePoint[1] + m[i][2] * whitePoint[2];
      // This is each channel's adaptation gain: with d at 1, the white's response would become
      // exactly 100.
      rgbD[i] = d * 100.0f / rgbW + 1.0f - d;
      float af = (float) Math.pow(fl * rgbD[i] * rgbW / 100.0, 0.42);
      rgbA[i] = 400.0f * af / (af + 27.13f);
    }
    aw = (2.0f * rgbA[0] + rgbA[1] + 0.05f * rgbA[2]) * nbb;
  }

  /** The CIE luminance Y on 0..100 of a lightness L*. */
  private static double yFromLstar(double lstar) {
    double ft = (lstar + 16.0) / 116.0;
    double ft3 = ft * ft * ft;
    return 100.0 * (ft3 > 216.0 / 24389.0 ? ft3 : lstar * 27.0 / 24389.0);
  }
}
