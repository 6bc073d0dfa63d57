/*
 * Filters network service discovery results and resolves matching services one at a time, with
 * ServiceResolveListener feeding resolved endpoints into a shared queue. Both listeners share the
 * running and resolving flags, the set of found names and the queue. Running gates all work, and
 * resolving acts as a one-slot lock, so only one resolve is outstanding at a time.
 */
package app.remote2;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
    public final AtomicBoolean running;
    public final String serviceNamePrefix;
    public final Set foundNames;
    public final AtomicBoolean resolving;
    public final NsdManager nsdManager;
    public final LinkedBlockingQueue resolvedQueue;

    public ServiceDiscoveryListener(AtomicBoolean running, String serviceNamePrefix, ConcurrentHashMap.KeySetView foundNames, AtomicBoolean resolving, NsdManager nsdManager, LinkedBlockingQueue resolvedQueue) {
        this.running = running;
        this.serviceNamePrefix = serviceNamePrefix;
        this.foundNames = foundNames;
        this.resolving = resolving;
        this.nsdManager = nsdManager;
        this.resolvedQueue = resolvedQueue;
    }

    @Override
    public final void onDiscoveryStarted(String regType) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo serviceInfo) {
        // Services whose name is null or lacks the prefix, or that arrive after running was
        // cleared, are ignored.
        if (this.running.get() && serviceInfo.getServiceName() != null && serviceInfo.getServiceName().startsWith(this.serviceNamePrefix)) {
            // Once 8 names are held, no new service is resolved.
            if (this.foundNames.size() < 8) {
                // If a resolve is already outstanding, this report is dropped rather than queued;
                // the service is picked up only if discovery reports it again.
                if (this.resolving.compareAndSet(false, true)) {
                    // A name already in the set releases the slot and is skipped, so each name is
                    // resolved once unless a failed resolve removed it.
                    if (!this.foundNames.add(serviceInfo.getServiceName())) {
                        this.resolving.set(false);
                        return;
                    }

                    try {
                        this.nsdManager.resolveService(serviceInfo, new ServiceResolveListener(this));
                    } catch (RuntimeException e) {
                        // The slot is released, but the name stays in the set, so later reports of
                        // it count as duplicates.
                        this.resolving.set(false);
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceLost(NsdServiceInfo serviceInfo) {
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // Clearing running makes both listeners ignore any later results.
        this.running.set(false);
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

}
