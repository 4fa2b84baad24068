// Stand-in for the host's named message channel to the app's UI, which is not part of this
// project. With no UI to receive them, calls are written to android.util.Log.
package messaging;

import android.util.Log;

public final class MessageChannel {
  private final String name;

  public MessageChannel(String name) {
    this.name = name;
  }

  public void setCallHandler(Object handler) {
    // No UI calls in on this channel, so the handler is never called.
  }

  public void invokeMethod(String method, Object arguments, Object callback) {
    Log.i("MessageChannel", name + " " + method + " " + arguments);
  }
}
