package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.evriza.capptain.android.sdk.CapptainActivityManager;
import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.reach.CapptainReachAgent;
import com.evriza.capptain.android.sdk.track.CapptainTrackAgent;
import java.lang.reflect.Field;
import net.evtanor.BtoLib.connection.HandlerManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ends what the app's process holds across tests (the network thread, the SDK's singletons), as the end of a process would;
 * and sets the device's network.
 */
public final class AppProcess {
    private AppProcess() {
    }

    /** Quits the HandlerManager thread and forgets it, so the next Application starts its own. */
    public static void end() throws Exception {
        Field instance = HandlerManager.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        HandlerManager manager = (HandlerManager) instance.get(null);
        if (manager != null && manager.isAlive()) {
            // Waits up to 200 * 5 ms = 1 s for the thread's handler to exist.
            for (int i = 0; i < 200 && manager.getHandler() == null; i++) {
                Thread.sleep(5);
            }
            Looper looper = manager.getHandler().getLooper();
            // quitSafely lets messages already due run before the looper stops; join waits up to 5
            // s for the thread.
            looper.quitSafely();
            manager.join(5000);
        }
        // Cleared even when the thread was not running, so the next Application always starts a
        // new one.
        instance.set(null, null);
        forgetSdk();
    }

    /** Forgets the analytics SDK's process-wide singletons. */
    public static void forgetSdk() throws Exception {
        for (Class<?> c : new Class<?>[] {CapptainAgent.class, CapptainActivityManager.class,
                CapptainReachAgent.class, CapptainTrackAgent.class}) {
            // Each listed class must declare a static field named "instance", or
            // NoSuchFieldException ends the loop.
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Connects the device to a network of that type, named as a device's network always is. */
    public static void setNetwork(int type, String name) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // Set by reflection, as ShadowNetworkInfo.newInstance takes no type name.
        ReflectionHelpers.setField(network, "mTypeName", name);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }
}
