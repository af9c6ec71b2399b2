/*
 * Checks that NetworkStatus.isConnected follows the active network reported by
 * ConnectivityManager, using Robolectric's shadow to swap that network between cases.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    @Test
    public void connectedOnlyWithConnectedActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is connected, so this starts true.
        assertTrue(NetworkStatus.isConnected(context));

        // A Wi-Fi network in the DISCONNECTED state is still the active one but must not count as
        // connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkStatus.isConnected(context));

        // Having no active network at all must also give false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkStatus.isConnected(context));
    }
}
