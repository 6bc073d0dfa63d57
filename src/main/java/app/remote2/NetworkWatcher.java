/*
 * Tracks which network a RemoteConnection runs on and tears the connection down when that network
 * is replaced or lost. Both callbacks update the connection's fields under its lock, then call
 * disconnect and post ErrorMessage code 12 to the main handler outside the lock.
 */
package app.remote2;

import android.net.ConnectivityManager;
import android.net.Network;

import common.ErrorMessage;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final RemoteConnection owner;

    public NetworkWatcher(RemoteConnection owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onAvailable(Network network) {
        boolean networkChanged = false;
        RemoteConnection s = this.owner;
        synchronized (s.lock) {
            // The first report only records the network; a switch counts only once one was already
            // ready. For example, moving from network A to B disconnects, while the first report
            // of A does not.
            if (s.networkReady && !network.equals(s.network)) {
                networkChanged = true;
            }
            s.networkReady = true;
            s.network = network;
        }
        if (networkChanged) {
            s.disconnect();
            s.mainHandler.post(new ErrorMessage(s, 12));
        }
    }

    @Override
    public final void onLost(Network lostNetwork) {
        RemoteConnection s = this.owner;
        synchronized (s.lock) {
            // Losses of any network other than the current one are ignored.
            if (!lostNetwork.equals(this.owner.network)) {
                return;
            }
            s.network = null;
        }
        s.disconnect();
        s.mainHandler.post(new ErrorMessage(s, 12));
    }
}
