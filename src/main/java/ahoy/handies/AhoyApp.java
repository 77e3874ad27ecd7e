/*
 * Empty subclass of the platform Application; it adds no fields, methods or overrides.
 */
package ahoy.handies;

import android.app.Application;

public class AhoyApp extends Application {

}
