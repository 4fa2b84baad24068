/*
 * Accepts VIEW intents that point at font files, checks them and forwards a small map describing
 * each font over a MessageChannel as a fontFileOpened call. onCreate and onNewIntent both pass
 * their intent through readFontIntent, which resolves a display name, gives it a font extension,
 * copies content URIs into a cache folder and checks the first four bytes for a font signature. A
 * font that arrives while the channel is null is parked in pendingFont and sent by the next
 * onCreate; onDestroy clears the handler and nulls the channel. getEmulatorAvdName takes no part
 * in this flow.
 */
package name.dortalio.shriftik;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import collection.MapFactory;

import embedding.HostActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import messaging.MessageChannel;

import text.Encodings;
import text.StringHelpers;

import tuple.KeyValue;

import util.Equality;

/**
 * Receives font files opened from other apps through android.intent.action.VIEW
 * intents and passes them on as "fontFileOpened" channel calls.
 */
public final class MainActivity extends HostActivity {
  public static final int NONE = 0;
  // Cached copies older than this are deleted.
  private static final long TEMP_TTL_MS = 24 * 60 * 60 * 1000L;

  public final String channelName = "example.fonts/file_intents";
  /**
   * 64 MiB = 67,108,864 bytes, enforced both while copying and in the final size check.
   */
  public final long MAX_FONT_BYTES = 64L * 1024 * 1024;
  // Font data received while no channel is attached yet.
  public Object pendingFont;
  public MessageChannel channel;

  /**
   * Reads the system property ro.boot.qemu.avd_name through reflection, since SystemProperties is
   * not public SDK API, and returns it trimmed; any exception gives null.
   */
  public static String getEmulatorAvdName() {
    try {
      Class<?> c=Class.forName("android.os.SystemProperties");
      java.lang.reflect.Method get=c.getMethod("get",String.class);
      Object v=get.invoke(null,"ro.boot.qemu.avd_name");
      String raw=v==null?null:v.toString();
      String trimmed=null;
      if(raw!=null) {
        // Strip whitespace and space characters from both ends.
        int start=0, end=raw.length()-1;
        boolean startFound=false;
        while(start<=end) {
          char ch=raw.charAt(startFound?end:start);
          boolean blank=Character.isWhitespace(ch)||Character.isSpaceChar(ch);
          if(!startFound) {
            if(!blank) {startFound=true;}
            else {start++;}
          } else {
            if(!blank) {break;}
            end--;
          }
        }
        trimmed=raw.subSequence(start,end+1).toString();
      }
      // An empty result is returned as null too.
      return trimmed==null||trimmed.length()<=NONE?null:trimmed;
    } catch(Exception ignored) {
      return null;
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A new channel is made on each create, so the launch intent's font or one parked since the
    // last destroy is sent at once.
    channel=new MessageChannel(channelName);
    Map font = readFontIntent(getIntent());
    if(font != null) {
      pendingFont = font;
    }
    // A font held while no channel was attached is handed on now.
    if(pendingFont != null) {
      channel.invokeMethod("fontFileOpened", pendingFont,null);
      pendingFont=null;
    }
  }

  @Override
  public final void onDestroy() {
    if(channel != null) {
      // After this, onNewIntent parks fonts in pendingFont until the next onCreate.
      channel.setCallHandler(null);
    }
    channel=null;
    super.onDestroy();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Makes later getIntent calls return this intent instead of the launch one.
    setIntent(intent);
    Map font = readFontIntent(intent);
    if(font != null) {
      if (channel == null) {
        pendingFont = font;
      }
      else {
        channel.invokeMethod("fontFileOpened", font,null);
      }
    }
  }

  public final Map readFontIntent(Intent intent) {
    // A null intent compares as a null action and is rejected like any non-VIEW action.
    if(!Equality.areEqual(intent==null?null:intent.getAction(),"android.intent.action.VIEW")) {
      return null;
    }
    Uri uri=intent.getData();if(uri==null){return null;}
    File cachedCopy=null;
    try{
      // Only the last 255 characters of the display name are kept (a 300-character name keeps
      // index 45 onward); withFontExtension may then append a suffix from the MIME type.
      String rawName=getDisplayName(uri)
          , fileName = withFontExtension(rawName.substring(rawName.length()-Math.min(255,rawName.length())),intent.getType())
          ;
      if(!isFontFileName(fileName)) {return null;}

      String scheme=uri.getScheme();
      if(scheme==null){return null;}
      File sourceFile;

      // Content URIs are copied and remembered in cachedCopy so rejection can delete them; file
      // URIs are read in place and never deleted; other schemes are rejected.
      switch(scheme) {
        case "content":
          {cachedCopy=sourceFile=copyToCache(uri,fileName);break;}
        case "file": {
          String path = uri.getPath();
          if (path == null) {return null;}
          sourceFile = new File(path);break;
        }
        default:
          return null;
      }

      // The byte signature, not the extension, decides the format; empty, oversized or
      // unrecognised files are rejected.
      String format=detectFontFormat(sourceFile);
      if(!sourceFile.isFile()
      || sourceFile.length()<=NONE
      || sourceFile.length()>MAX_FONT_BYTES
      || format==null) {
        if(cachedCopy!=null) {
          cachedCopy.delete();
        }
        return null;
      }

      // The base is cut at the last dot and capped at 200 characters, and the detected format
      // replaces the extension: "Roboto.ttf" with an OTTO signature is sent as "Roboto.otf".
      int lastDot=fileName.lastIndexOf('.')
        , baseEnd=Math.min((lastDot>-1?lastDot:fileName.length()),200)
        , baseStart=NONE;

      String baseName = fileName.substring(baseStart,baseEnd);
      if(StringHelpers.isBlank(baseName)) {
        baseName="font";
      }
      // The path, name and uri keys form the payload of the fontFileOpened call.
      return MapFactory.mapOf(new KeyValue[]{
        new KeyValue("path", sourceFile.getAbsolutePath()),
        new KeyValue("name", baseName + "." + format),
        new KeyValue("uri", uri.toString())
      });
    }catch(Exception ignored){
      // Never throw at imported file handling. Failure is ignored and no channel data is sent.
      if(cachedCopy!=null){cachedCopy.delete();}
      return null;
    }
  }

  public final File copyToCache(Uri uri,String fileName) throws IOException {
    File dir=new File(getCacheDir(),"opened-fonts");dir.mkdirs();
    // Best effort cleanup: ignore individual delete misses.
    long cutoff=System.currentTimeMillis()-TEMP_TTL_MS;
    File[] files=dir.listFiles();
    if(files!=null)for(File cached:files){
      if(cached.isFile()&&cached.lastModified()<cutoff){cached.delete();}
    }
  // Each character other than a letter, digit, dot, underscore or hyphen becomes an underscore, so
  // "my font (1).ttf" becomes "my_font__1_.ttf", before takeFirst with 80.
  Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
  String safeName =
        StringHelpers.takeFirst(pattern.matcher(fileName).replaceAll("_"),80)
  ;
  // createTempFile puts a unique part between "font-" and the suffix, so fonts with the same name
  // do not overwrite each other.
  File output = File.createTempFile(
      "font-",
      "-"+(StringHelpers.isBlank(safeName)?"font.ttf":safeName),
      dir
  );
  try{
  try(InputStream input=getContentResolver().openInputStream(uri)){
  // A null stream is turned into an exception so the temp file is deleted below.
  if(input==null){throw new IllegalArgumentException("Cannot open font stream");}
  try(FileOutputStream stream=new FileOutputStream(output)){
    byte[] buffer=new byte[8192];
    int read;
    long total=0;
    // The total is checked before each write, so a stream over MAX_FONT_BYTES aborts mid-copy with
    // at most that many bytes on disk.
    while((read=input.read(buffer))>=0){
      total+=read;
      if(total>MAX_FONT_BYTES){throw new IOException("Font file exceeds size limit");}
      stream.write(buffer,0,read);
    }
  }
  }
  // Any failure deletes the partial file and rethrows; readFontIntent's catch then returns null.
  return output;}catch(Exception e){output.delete();throw e;}
}

public final String getDisplayName(Uri uri){
  // For content URIs the provider's DISPLAY_NAME is preferred; a missing column or a null or blank
  // value falls through to the path.
  if(Equality.areEqual(uri.getScheme(),"content")){
    Cursor cursor = null;
    try{
      cursor=getContentResolver().query(uri,null,null,null,null);
      if(cursor!=null&&cursor.moveToFirst()){
        int index=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if(index >= 0) {
          String value = cursor.getString(index);
          if(value != null) {
            if(!StringHelpers.isBlank(value)) {
              return value;
            }
          }
        }
      }
    }finally{
      if(cursor!=null){cursor.close();}
    }
  }
  // Fallback: text after the last '/' of the last path segment, so "a/b/Roboto.ttf" gives
  // "Roboto.ttf"; no segment gives "font.ttf".
  String last = uri.getLastPathSegment();
  if(last==null){return "font.ttf";}
  int index=StringHelpers.lastIndexOf(last,'/');
  if(index==-1) {
    return last;
  }
  ++index;
  return last.substring(index,last.length());
}

public static boolean isFontFileName(String fileName){
  // Lower-casing with Locale.ROOT keeps the test independent of the device locale, so "FONT.TTF"
  // matches.
  return fileName.toLowerCase(Locale.ROOT).endsWith(".ttf")
    ||fileName.toLowerCase(Locale.ROOT).endsWith(".otf")
    ||fileName.toLowerCase(Locale.ROOT).endsWith(".ttc")
    ||fileName.toLowerCase(Locale.ROOT).endsWith(".otc")
    ||fileName.toLowerCase(Locale.ROOT).endsWith(".woff")
    ||fileName.toLowerCase(Locale.ROOT).endsWith(".woff2");
}

/**
 * A known font MIME type, in any case, adds its suffix, so ("download", "Font/WOFF2") gives
 * "download.woff2"; a null or unknown type leaves the name unchanged, and readFontIntent then
 * rejects it.
 */
public static String withFontExtension(String fileName,String mimeType){
  if(isFontFileName(fileName)) {
    return fileName;
  }
  String normalised = mimeType != null ? mimeType.toLowerCase(Locale.ROOT) : null;
  String suffix;
  if (normalised == null) {
    return fileName;
  }
  switch(normalised){
    case "application/x-font-ttf": case "font/ttf": case "application/font-sfnt":suffix="ttf";break;
    case "application/x-font-otf": case "font/otf":suffix="otf";break;
    case "font/collection":suffix="ttc";break;
    case "application/font-woff": case "application/x-font-woff": case "font/woff":suffix="woff";break;
    case "application/font-woff2": case "application/x-font-woff2": case "font/woff2":suffix="woff2";break;
    default:return fileName;
  }
  return fileName+"."+suffix;
}

public static String detectFontFormat(File file)throws IOException{
  // Loops because read may return fewer bytes than asked; a file shorter than four bytes gives
  // null.
  byte[]head=new byte[4];int read=0;
  try(FileInputStream stream=new FileInputStream(file)){
  while(read<head.length){int r=stream.read(head,read,head.length-read);if(r<0){return null;}read+=r;}}
  String tag=new String(head,Encodings.DEFAULT);
  // The 0x00010000 tag, "true" and "typ1" map to ttf; "OTTO", "ttcf", "wOFF" and "wOF2" map to
  // otf, ttc, woff and woff2; anything else gives null.
  if(Arrays.equals(head,new byte[]{0,1,0,0})||tag.equals("true")||tag.equals("typ1")){return "ttf";}
  return "OTTO".equals(tag) ? "otf"
         : "ttcf".equals(tag) ? "ttc"
           : "wOFF".equals(tag) ? "woff"
             : "wOF2".equals(tag) ? "woff2" : null;
}
}
