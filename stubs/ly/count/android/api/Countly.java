package ly.count.android.api;

/**
 * Stand-in for the Countly analytics SDK (not served): counts the started screens and sends
 * nothing.
 */
public class Countly {

    private static final Countly instance = new Countly();

    private int activities;

    public static Countly sharedInstance() {
        return instance;
    }

    public synchronized void onStart() {
        activities++;
    }

    public synchronized void onStop() {
        activities = Math.max(0, activities - 1);
    }
}
