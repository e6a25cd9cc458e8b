/*
 * Passes each resolved master's address and port to client.onMasterTerminalDiscovered. A service
 * is skipped if it has no host address or if validateLanHost throws for its URL, and resolve
 * failures are ignored.
 */
package com.example.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

internal class StartLanResolveListener(private val client: HandheldMeshClient) : NsdManager.ResolveListener {
    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
    override fun onServiceResolved(info: NsdServiceInfo) {
        val host = info.host?.hostAddress ?: return
        // HND-R-06: a non-LAN address is not offered.
        runCatching { client.validateLanHost("http://$host:${info.port}") }.getOrElse { return }
        client.onMasterTerminalDiscovered(host, info.port)
    }
}
