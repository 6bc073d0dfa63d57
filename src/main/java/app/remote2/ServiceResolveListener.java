/*
 * Completes a resolve started by ServiceDiscoveryListener and frees its single resolve slot in
 * both outcomes, so the next found service can be resolved.
 */
package app.remote2;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.remote.RemoteProtocol;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
    public final ServiceDiscoveryListener discovery;

    public ServiceResolveListener(ServiceDiscoveryListener discovery) {
        this.discovery = discovery;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        this.discovery.resolving.set(false);
        // Removing the name lets a later report of the same service try again.
        this.discovery.foundNames.remove(serviceInfo.getServiceName());
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        this.discovery.resolving.set(false);
        // Only hosts in a private address range with a port from 1 to 65535 become endpoints, and
        // only while discovery still runs; on success the name stays in the found set, so the
        // service is not resolved again.
        if (this.discovery.running.get() && serviceInfo.getHost() != null && RemoteProtocol.isPrivateAddress(serviceInfo.getHost()) && serviceInfo.getPort() > 0 && serviceInfo.getPort() < 65536) {
            this.discovery.resolvedQueue.offer(new Endpoint(serviceInfo.getHost().getHostAddress(), serviceInfo.getPort()));
        }
    }
}
