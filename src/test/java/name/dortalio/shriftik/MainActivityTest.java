/*
 * Drives MainActivity under Robolectric with font intents and judges it only by side effects: the
 * calls the MessageChannel stub logs, the copies in the cache's opened-fonts folder, and
 * pendingFont. File URIs are expected to be sent with their own path, while content URIs are
 * copied first. Unusable input must leave neither a call nor a copy.
 */
package name.dortalio.shriftik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Each logged call reads as channel name, then method, then the argument map. An expected line
   * is this prefix plus the map's text, in path, name, uri order.
   */
  private static final String SENT = "example.fonts/file_intents fontFileOpened ";
  /**
   * These eight bytes serve as a font throughout the tests; the copy-length check of 8 depends on
   * this size.
   */
  private static final byte[] TRUETYPE = {0, 1, 0, 0, 7, 7, 7, 7};

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Serves the files of {@link #dir} by their last path segment, as a file manager would. */
  public static final class FontProvider extends ContentProvider {
    /**
     * These fields are static because Robolectric creates the provider itself; content() sets them
     * before registering it.
     */
    static File dir;
    static String displayName;

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      if (displayName == null) {
        // A null cursor gives no display name at all, unlike a blank one, which still comes back
        // as a row.
        return null;
      }
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {displayName});
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The mode is ignored. A file that does not exist throws FileNotFoundException, and that is
      // how the missing.ttf case reaches the activity.
      return ParcelFileDescriptor.open(
          new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private File font(String name, byte[] bytes) throws IOException {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  private Uri content(String name, String displayName) {
    FontProvider.dir = tmp.getRoot();
    FontProvider.displayName = displayName;
    Robolectric.setupContentProvider(FontProvider.class, "fonts.test");
    return Uri.parse("content://fonts.test/doc/" + name);
  }

  private static Intent view(Uri uri, String type) {
    return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
  }

  /**
   * The stub logs each invokeMethod once under this tag, so this list holds every call sent so
   * far, in order.
   */
  private static List<String> sent() {
    List<String> calls = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MessageChannel")) {
      calls.add(item.msg);
    }
    return calls;
  }

  /**
   * listFiles gives null when the folder was never made, which counts here as no copies.
   */
  private static File[] copies(MainActivity activity) {
    File[] files = new File(activity.getCacheDir(), "opened-fonts").listFiles();
    return files == null ? new File[0] : files;
  }

  /**
   * Builds a fresh activity and reads the text between "name=" and ", uri=" in the last call, for
   * example a.otf. If nothing was sent, calls.get(-1) throws.
   */
  private static String nameSentFor(Intent intent) {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    controller.newIntent(intent);
    List<String> calls = sent();
    String call = calls.get(calls.size() - 1);
    return call.substring(call.indexOf("name=") + 5, call.indexOf(", uri="));
  }

  @Test
  public void contentFontIsCopiedIntoCacheAndSent() throws IOException {
    // The provider's file has no extension, so the .ttf on the copy and in Roboto.ttf cannot come
    // from the file name.
    font("42", TRUETYPE);
    Uri uri = content("42", "Roboto");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();

    controller.newIntent(view(uri, "font/ttf"));

    File[] copies = copies(controller.get());
    assertEquals(1, copies.length);
    assertTrue(copies[0].getName().endsWith("-Roboto.ttf"));
    assertEquals(8, copies[0].length());
    // A content font is sent with the copy's path but keeps its original URI.
    assertEquals(
        List.of(SENT + "{path=" + copies[0].getAbsolutePath() + ", name=Roboto.ttf, uri=" + uri + "}"),
        sent());
  }

  @Test
  public void fileFontAsLaunchIntentIsSent() throws IOException {
    File file = font("Sans.ttf", TRUETYPE);
    Uri uri = Uri.fromFile(file);

    // A file URI is sent with the original file's own path, and a null type is accepted.
    Robolectric.buildActivity(MainActivity.class, view(uri, null)).create();

    assertEquals(
        List.of(SENT + "{path=" + file.getAbsolutePath() + ", name=Sans.ttf, uri=" + uri + "}"), sent());
  }

  @Test
  public void latestFontIsHeldUntilChannelIsAttached() throws IOException {
    // Without create() the channel is not attached yet, so onNewIntent can only hold the font. A
    // second font replaces the first, so only b.ttf is sent.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity = controller.get();
    activity.onNewIntent(view(Uri.fromFile(font("a.ttf", TRUETYPE)), null));
    activity.onNewIntent(view(Uri.fromFile(font("b.ttf", TRUETYPE)), null));
    assertTrue(sent().isEmpty());

    controller.create();
    assertEquals(1, sent().size());
    assertTrue(sent().get(0).contains("name=b.ttf"));
    assertNull(activity.pendingFont);

    controller.destroy();
    // After destroy the channel is gone again, so c.ttf is held and nothing more is logged.
    activity.onNewIntent(view(Uri.fromFile(font("c.ttf", TRUETYPE)), null));
    assertEquals(1, sent().size());
    assertNotNull(activity.pendingFont);
  }

  @Test
  public void unusableFontsAreTurnedAwayWithoutCopies() throws IOException {
    File good = font("good.ttf", TRUETYPE);
    font("empty.ttf", new byte[0]);
    File big = font("big.otf", "OTTO".getBytes("US-ASCII"));
    try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
      // The file is one byte past 64 MiB. Its bytes begin with OTTO like an accepted font, so
      // refusing it, as both a content URI and a file URI, rests on size.
      raf.setLength(64L * 1024 * 1024 + 1);
    }
    File unknown = font("unknown.ttf", "abcdefgh".getBytes("US-ASCII"));
    // These are valid font bytes, but the file is offered as text/plain, so the declared type
    // alone must refuse it.
    File text = font("notes", TRUETYPE);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();

    // In order: a SEND action, a VIEW with no data, a text type, an https URI, an empty file,
    // oversized content and file fonts, unrecognised bytes, and a missing content file.
    Intent[] intents = {
      new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(good)),
      new Intent(Intent.ACTION_VIEW),
      view(Uri.fromFile(text), "text/plain"),
      view(Uri.parse("https://fonts.test/good.ttf"), "font/ttf"),
      view(content("empty.ttf", null), null),
      view(content("big.otf", null), null),
      view(Uri.fromFile(big), null),
      view(Uri.fromFile(unknown), null),
      view(content("missing.ttf", null), null),
    };
    for (Intent intent : intents) {
      controller.newIntent(intent);
    }

    assertTrue(sent().isEmpty());
    assertEquals(0, copies(controller.get()).length);
  }

  @Test
  public void newCopyClearsStaleCopies() throws IOException {
    font("f.ttf", TRUETYPE);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    File dir = new File(controller.get().getCacheDir(), "opened-fonts");
    dir.mkdirs();
    long hour = 60 * 60 * 1000L;
    File stale = new File(dir, "stale.ttf");
    File recent = new File(dir, "recent.ttf");
    stale.createNewFile();
    recent.createNewFile();
    // The files are 25 and 23 hours old, so the clean-up cutoff must lie between them.
    stale.setLastModified(System.currentTimeMillis() - 25 * hour);
    recent.setLastModified(System.currentTimeMillis() - 23 * hour);

    // The content URI makes the activity copy the font, and that copy is expected to clear the
    // stale file.
    controller.newIntent(view(content("f.ttf", null), null));

    assertFalse(stale.exists());
    assertTrue(recent.exists());
    assertEquals(1, sent().size());
  }

  @Test
  public void emulatorNameIsTrimmedOrNull() {
    // Tabs, spaces and newlines around the name are trimmed; an all-blank value becomes null
    // rather than an empty string.
    ShadowSystemProperties.override("ro.boot.qemu.avd_name", " \tPixel_7 API 34 \n");
    assertEquals("Pixel_7 API 34", MainActivity.getEmulatorAvdName());
    ShadowSystemProperties.override("ro.boot.qemu.avd_name", "  ");
    assertNull(MainActivity.getEmulatorAvdName());
  }

  @Test
  public void manifestRoutesFontViewIntentsToActivity() {
    // Resolves through the manifest's intent filters; get(0) throws if no activity matches.
    Intent intent = view(Uri.parse("content://fonts.test/doc/a"), "font/ttf");
    assertEquals(
        MainActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(intent, 0).get(0).activityInfo.name);
  }

  @Test
  public void sentNameFollowsBytesAndFallsBack() throws IOException {
    // The .otf comes from the OTTO start of the bytes, not from the .woff name.
    assertEquals("a.otf", nameSentFor(view(Uri.fromFile(font("a.woff", "OTTOabcd".getBytes("US-ASCII"))), null)));
    // A name that is only an extension gets the base name font.
    assertEquals("font.ttf", nameSentFor(view(Uri.fromFile(font(".ttf", TRUETYPE)), null)));
    font("c.ttf", TRUETYPE);
    // A blank display name falls back on the URI's last segment.
    assertEquals("c.ttf", nameSentFor(view(content("c.ttf", "  "), null)));
  }
}
