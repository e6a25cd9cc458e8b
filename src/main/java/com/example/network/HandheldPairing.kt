/*
 * Pairs the handheld with a master POS by POSTing the pairing code, device type and name as JSON
 * to the master's /lan/mesh/pair endpoint. It then builds the bootstrap payload from the JSON
 * reply through client.parseBootstrapPayload. Any exception from validation, the network, an HTTP
 * error or an unreadable body is returned as Result.failure instead of being thrown.
 */
package com.example.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun pairWithMaster(
    host: String,
    port: Int,
    client: HandheldMeshClient,
    pairingCode: String,
    deviceName: String
): Result<HandheldPairBootstrapPayload> {
    return try {
        val cleanHost = host.trim()
        val pairUrl = "http://$cleanHost:$port/lan/mesh/pair"
        // If validateLanHost throws, no request is sent.
        client.validateLanHost(pairUrl)
        val body = client.mapAdapter.toJson(
            mapOf(
                "pairingCode" to pairingCode.trim(),
                "deviceType" to "HANDHELD",
                "deviceName" to deviceName.trim().ifBlank { "Waitstaff Handheld" }
            )
        )
        val pairRequest = Request.Builder()
            .url(pairUrl)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .addHeader("Accept", "application/json")
            .build()
        client.okHttpClient.newCall(pairRequest).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            // A body that fails to parse becomes null, so a failed response can still report its
            // HTTP code.
            val root = try {
                client.mapAdapter.fromJson(responseBody)
            } catch (e: Exception) {
                null
            }
            if (!response.isSuccessful) {
                // The message comes from "message", then from "error", then from the status. For
                // example, a 403 with {"error":"bad code"} fails with "bad code", and a non-JSON
                // 500 fails with "Pairing failed with HTTP 500".
                val message = root?.get("message") as? String
                    ?: root?.get("error") as? String
                    ?: "Pairing failed with HTTP ${response.code}"
                throw IllegalStateException(message)
            }
            // A 2xx reply whose body is not JSON also ends up as a failure.
            checkNotNull(root) { "Invalid LAN response from Master POS" }
            Result.success(client.parseBootstrapPayload(cleanHost, port, root))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
