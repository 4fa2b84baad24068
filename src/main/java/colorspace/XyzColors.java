/*
 * Turns a D65 XYZ colour into an opaque 8-bit ARGB int in three steps: the matrix to linear sRGB,
 * the sRGB encoding curve, then rounding and clamping per channel.
 */
package colorspace;

/** CIE XYZ colours. */
public final class XyzColors {
  private XyzColors() {}

  private static final double[][] XYZ_TO_SRGB = {
    {3.2413774792, -1.5376652403, -0.4988536685},
    {-0.9691452513, 1.8758853451, 0.0415658562},
    {0.0556209369, -0.2039552456, 1.0571799111}
  };

  /** XYZ on 0..100 under D65 to an opaque ARGB colour. */
  public static int toColor(double x, double y, double z) {
    int argb = 0xFF000000;
    for (int i = 0; i < 3; i++) {
      double linear = (XYZ_TO_SRGB[i][0] * x + XYZ_TO_SRGB[i][1] * y + XYZ_TO_SRGB[i][2] * z) / 100.0;
      double encoded =
          linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
      // Out-of-gamut values are clamped to 0..255 rather than wrapped. The white 95.047, 100,
      // 108.883 gives about 1.0 in each row, and so 0xFFFFFFFF.
      int channel = (int) Math.max(0, Math.min(255, Math.round(encoded * 255.0)));
      argb |= channel << (16 - 8 * i);
    }
    return argb;
  }
}
