/*
 * Acts as a runner rather than a check: it asserts nothing, so it passes unless building or
 * feeding the activity throws. One MainActivity instance handles every font in turn. Content URIs
 * are served through Robolectric's shadow content resolver.
 */
package name.dortalio.shriftik;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: does the host's part. Opens the files of -Dfonts (comma-separated) with
 * MainActivity, the first as the launch intent and each further one as a new intent, as
 * -Dscheme (file or content) URIs of type -Dtype, then destroys the activity. The log goes to
 * standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void run() throws IOException {
    ShadowLog.stream = System.out;
    String scheme = System.getProperty("scheme", "file");
    ActivityController<MainActivity> controller = null;
    // Without -Dfonts the split still yields one empty path, which resolves to the working
    // directory. So the loop always runs at least once, and controller is set before destroy.
    for (String path : System.getProperty("fonts", "").split(",")) {
      File file = new File(path.trim()).getAbsoluteFile();
      Uri uri = Uri.fromFile(file);
      if (scheme.equals("content")) {
        // Only the encoded file name goes into the URI, so two fonts with the same name in
        // different folders get the same content URI.
        uri = Uri.parse("content://shriftik.launch/" + Uri.encode(file.getName()));
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStream(uri, new FileInputStream(file));
      }
      Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, System.getProperty("type"));
      if (controller == null) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).create();
      } else {
        controller.newIntent(intent);
      }
    }
    controller.destroy();
  }
}
