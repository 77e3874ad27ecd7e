package ru.evtevo.magicrunes;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import stub.ImageServer;

/**
 * The host's part: the image stand-in runs before the app reads its server, and the package has a
 * signing certificate as an installed APK has.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            ImageServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        super.onCreate();
    }

    /**
     * Runs the main looper until the condition holds, for work that background threads post back.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
