/*
 * Checks Cam16 built from ARGB against reference hue, chroma and J, and checks that each colour
 * converts back to the same int under ViewingConditions.DEFAULT.
 */
package color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cam16Test {
  /**
   * The attributes need only match within 0.01, but the round trip through toInt must give the
   * exact 32-bit value.
   */
  private static void assertCam(int argb, double hue, double chroma, double j) {
    Cam16 cam = Cam16.fromInt(argb);
    assertEquals(hue, cam.hue, 0.01);
    assertEquals(chroma, cam.chroma, 0.01);
    assertEquals(j, cam.j, 0.01);
    assertEquals(argb, cam.toInt(ViewingConditions.DEFAULT));
  }

  @Test
  public void defaultViewingConditionsGiveCam16Values() {
    assertCam(0xFFFF0000, 27.41, 113.36, 46.45);
    assertCam(0xFF0000FF, 282.79, 87.23, 25.47);
    assertCam(0xFFFFFFFF, 209.49, 2.87, 100.0);
  }

  @Test
  public void fromJchGivesBackTheColour() {
    Cam16 teal = Cam16.fromInt(0xFF1A8C7B);
    assertEquals(0xFF1A8C7B, Cam16.fromJch(teal.j, teal.chroma, teal.hue).toInt(ViewingConditions.DEFAULT));
  }
}
