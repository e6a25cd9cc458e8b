/*
 * Sends this handheld's HEARTBEAT event over the WebSocket every 15 seconds, stamped with the
 * current time.
 */
package com.example.network

import kotlinx.coroutines.delay
import okhttp3.WebSocket

internal suspend fun sendHeartbeats(webSocket: WebSocket, client: HandheldMeshClient) {
    // The loop has no exit and ends only when the calling coroutine is cancelled while suspended
    // in delay.
    while (true) {
        webSocket.send("""
            {"eventType":"HEARTBEAT","tenantId":"${client.tenantId}","locationId":"${client.locationId}","terminalId":"${client.terminalId}","deviceType":"HANDHELD","timestampMs":${System.currentTimeMillis()}}
        """.trimIndent())
        delay(15_000)
    }
}
