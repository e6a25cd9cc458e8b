/*
 * Turns a resolved service into a DiscoveredHandheldMaster and merges it into the client's
 * discovered list. A service is dropped if it has no host address, or if validateLanHost throws
 * for its URL.
 */
package com.example.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

internal class DiscoverMastersResolveListener(private val client: HandheldMeshClient) : NsdManager.ResolveListener {
    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
    override fun onServiceResolved(info: NsdServiceInfo) {
        // Without a resolved address there is nothing to connect to, so the callback ends.
        val host = info.host?.hostAddress ?: return
        // HND-R-06: a non-LAN address is not offered.
        runCatching { client.validateLanHost("http://$host:${info.port}") }.getOrElse { return }
        // A blank service name gets the fallback label, so "" becomes "Master POS".
        val master = DiscoveredHandheldMaster(
            serviceName = info.serviceName.ifBlank { "Master POS" },
            host = host,
            port = info.port
        )
        // Replace any earlier entry for the same host and port
        client._discoveredMasters.value = client._discoveredMasters.value
            .filterNot { it.host == master.host && it.port == master.port } + master
    }
}
