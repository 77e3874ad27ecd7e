/*
 * Empty subclass of the platform Activity; it adds no fields, methods or overrides.
 */
package ahoy.handies;

import android.app.Activity;

public class AhoyActivity extends Activity {
}
