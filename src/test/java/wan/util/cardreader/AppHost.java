/*
 * Sets up Robolectric's device state that the app's tests share, which is NFC hardware and
 * enablement and the mobile and Wi-Fi networks. It also launches the app from its manifest's
 * launch intent. Tests call nfc and network before launch, so the activity is created on that
 * state.
 */
package wan.util.cardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sets up the device around the app, and starts the app the way the launcher does. */
final class AppHost {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void nfc(boolean enabled) {
        // The hardware and the system feature are declared first, so getDefaultAdapter returns an
        // adapter whose shadow can then be enabled or disabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context())).setEnabled(enabled);
    }

    static void network(boolean connected) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Only the mobile network follows the flag; Wi-Fi is always set disconnected, so
        // network(false) leaves no network up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Starts the manifest's launcher activity and lets its main thread run. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The activity class is loaded by name from the launch intent, so the cast to T is
        // unchecked and the caller's T must match it.
        Class<T> type = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, launcher).setup();
        // The window manager shows the window, as it does on a device.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        return controller;
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now, without moving its clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
