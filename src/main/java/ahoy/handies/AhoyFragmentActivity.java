/*
 * Empty subclass of the support-library FragmentActivity, with no added fields, methods or
 * overrides.
 */
package ahoy.handies;

import android.support.v4.app.FragmentActivity;

public class AhoyFragmentActivity extends FragmentActivity {

}
