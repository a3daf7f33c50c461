// Stand-in for AndroidX AppCompat's activity: Cordova's CordovaInterface.getActivity() returns it,
// and the plugin only calls getApplicationContext() on it, which android.app.Activity has.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stands in for AndroidX AppCompat's activity, which ships only as a chain of AARs.
 */
public class AppCompatActivity extends Activity {
}
