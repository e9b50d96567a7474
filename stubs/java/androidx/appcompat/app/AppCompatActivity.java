package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR): the platform
 * Activity, which gives every member the app calls.
 */
public class AppCompatActivity extends Activity {
}
