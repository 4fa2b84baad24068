// Stand-in for the host's activity, which in the full app runs the UI in an engine that is not
// part of this project. Here it is a plain Activity.
package embedding;

import android.app.Activity;

public class HostActivity extends Activity {
}
