/*
 * Holds the fixed 3×3 matrices between linear sRGB, XYZ and CAM16 cone responses, plus the step
 * that turns an 8-bit channel into the 0..100 linear scale they expect.
 */
package color;

/** sRGB and CAM16 conversion helpers. */
public final class CamUtils {
  private CamUtils() {}

  /** Linear sRGB on 0..100 to XYZ under D65. */
  public static final float[][] SRGB_TO_XYZ = {
    {0.41233895f, 0.35762064f, 0.18051042f},
    {0.2126f, 0.7152f, 0.0722f},
    {0.01932141f, 0.11916382f, 0.95034478f}
  };

  /** XYZ to CAM16's cone responses (M16). */
  public static final float[][] XYZ_TO_CAM16RGB = {
    {0.401288f, 0.650173f, -0.051461f},
    {-0.250268f, 1.204414f, 0.045854f},
    {-0.002079f, 0.048952f, 0.953127f}
  };

  /** The inverse of XYZ_TO_CAM16RGB. */
  public static final float[][] CAM16RGB_TO_XYZ = {
    {1.86206786f, -1.01125463f, 0.14918678f},
    {0.38752654f, 0.62144744f, -0.00897399f},
    {-0.01584150f, -0.03412294f, 1.04996444f}
  };

  /** An 8-bit sRGB component to linear light on 0..100. */
  public static float linearized(int component) {
    float normalized = component / 255.0f;
    // The sRGB decoding curve is linear below the cut-off and a 2.4 power above it: 0 gives 0, 255
    // gives 100, and 10 gives 10/255/12.92·100 ≈ 0.30.
    return normalized <= 0.04045f
        ? normalized / 12.92f * 100.0f
        : (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4f) * 100.0f;
  }
}
