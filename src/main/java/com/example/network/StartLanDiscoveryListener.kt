/*
 * Watches network service discovery and asks NsdManager to resolve each found service whose type
 * contains the POS marker, using a StartLanResolveListener. Every other callback, including lost
 * services and failures, does nothing.
 */
package com.example.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

internal class StartLanDiscoveryListener(
    private val manager: NsdManager,
    private val client: HandheldMeshClient
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(regType: String) = Unit
    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        if (serviceInfo.serviceType.contains("_peltero-pos")) {
            // Each found service gets its own resolve listener, and all of them share the same
            // client.
            manager.resolveService(serviceInfo, StartLanResolveListener(client))
        }
    }
    override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
    override fun onDiscoveryStopped(serviceType: String) = Unit
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
}
