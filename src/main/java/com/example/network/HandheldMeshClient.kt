package com.example.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.peltero.contract.LanHmacAuthenticator
import com.example.data.local.HandheldDao
import com.example.data.local.StaffPinEntity
import com.example.model.ConnectionStatus
import com.example.model.MenuItem
import com.example.model.RestaurantTable
import com.example.model.TableStatus
import com.example.network.model.HandheldOrderAckDto
import com.example.network.model.HandheldOrderCreateDto
import com.example.network.model.HandheldTableStateDto
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Networking and mesh handler for the handheld terminal.
 * Connects strictly to the Master Terminal on the LAN.
 *
 * HND-R-06: network configuration is local-LAN only. Handheld MUST connect only to the
 * Master Terminal on the venue LAN, never the Gateway port 4000 nor any cloud host.
 * Validated at construction and whenever the base URL changes.
 */
class HandheldMeshClient(
    masterBaseUrl: String = "http://10.0.2.2:8080",
    tenantId: String = "ten_auberge",
    locationId: String = "loc-1",
    terminalId: String = "hnld-terminal-03",
    terminalToken: String = "TERMINAL_TOKEN_PLACEHOLDER",
    lanSharedSecret: String = "LAN_SHARED_SECRET_PLACEHOLDER",
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val handheldDao: HandheldDao? = null,
    onInbound86Updated: ((String, Boolean) -> Unit)? = null,
    customOkHttpClient: OkHttpClient? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Replaces any listener passed to the constructor. handleInboundLanMessage reads this field on
     * each ITEM_86ED frame, so a listener set later applies to the next frame.
     */
    fun setOnInbound86Listener(listener: (itemId: String, is86ed: Boolean) -> Unit) {
        onInbound86Updated = listener
    }

    /**
     * There is no constructor parameter for this listener. Until this is called, LOCKOUT_RESET
     * frames are parsed but dropped.
     */
    fun setOnInboundLockoutResetListener(listener: (unlockedStaffId: String) -> Unit) {
        onInboundLockoutReset = listener
    }

    /**
     * Holds the constructor's callback so it can be swapped later by setOnInbound86Listener. A
     * null value means 86 updates are ignored.
     */
    private var onInbound86Updated: ((itemId: String, is86ed: Boolean) -> Unit)? = onInbound86Updated
    private var onInboundLockoutReset: ((unlockedStaffId: String) -> Unit)? = null
    /**
     * The HTTP base used by submitOrder and fetchTableState. It is only replaced after
     * validateLanHost accepts the new value.
     */
    private var masterBaseUrl = masterBaseUrl

    /**
     * Cancelled and replaced whenever a bus opens, and cleared when the bus fails, closes or is
     * disconnected, so at most one heartbeat loop is tracked.
     */
    private var heartbeatJob: Job? = null
    private var lanWebSocket: WebSocket? = null
    /**
     * Bumped by each connectLanBus call. Every listener captures the value current at its
     * creation, and only that generation may change status or heartbeat.
     */
    @Volatile private var lanBusGeneration = 0
    /**
     * Kept after stopLanDiscovery so that it can stop the next registered listener. Only
     * discoveryListener is cleared.
     */
    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * These three identifiers are signed into every handshake and request. configureRuntime
     * changes them, and they take effect on the next signed call.
     */
    internal var tenantId = tenantId
    internal var locationId = locationId
    internal var terminalId = terminalId
    private var terminalToken = terminalToken
    private var lanSharedSecret = lanSharedSecret

    /**
     * KotlinJsonAdapterFactory is added last so built-in adapters win and Kotlin DTOs fall back to
     * reflection.
     */
    private val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val createAdapter: JsonAdapter<HandheldOrderCreateDto> = moshi.adapter(HandheldOrderCreateDto::class.java)
    private val ackAdapter: JsonAdapter<HandheldOrderAckDto> = moshi.adapter(HandheldOrderAckDto::class.java)
    private val tableStateAdapter: JsonAdapter<HandheldTableStateDto> = moshi.adapter(HandheldTableStateDto::class.java)
    /**
     * Map<String, Any> lets the pairing and bootstrap bodies be read without a fixed DTO. Moshi
     * decodes JSON numbers in such maps as Double.
     */
    private val mapType: ParameterizedType =
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    internal val mapAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(mapType)

    /**
     * Entries are unique by host and port. Resolved services are appended by
     * onMasterTerminalDiscovered.
     */
    internal val _discoveredMasters = MutableStateFlow<List<DiscoveredHandheldMaster>>(emptyList())
    val discoveredMasters: StateFlow<List<DiscoveredHandheldMaster>> = _discoveredMasters.asStateFlow()

    /**
     * Used by connectConfiguredLanBus and fetchBootstrap, while masterBaseUrl serves submitOrder
     * and fetchTableState. updateMasterUrl and configureRuntime update both.
     */
    private var masterHost = "10.0.2.2"
    private var masterPort = 8080

    /**
     * Starts as CONNECTED, so submitOrder is allowed before any bus has opened or any sync has
     * run.
     */
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.CONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * A supplied client is used as-is; these timeouts apply only to the default client. All calls
     * block on execute(), which is why each network method switches to ioDispatcher.
     */
    internal val okHttpClient: OkHttpClient = customOkHttpClient ?: OkHttpClient.Builder()
        .connectTimeout(3L, TimeUnit.SECONDS)
        .readTimeout(5L, TimeUnit.SECONDS)
        .writeTimeout(5L, TimeUnit.SECONDS)
        .build()

    /**
     * A disallowed base URL throws IllegalArgumentException here, so no instance exists with a
     * non-LAN default.
     */
    init {
        validateLanHost(this.masterBaseUrl) // HND-R-06
    }

    /**
     * Opens the signed LAN bus WebSocket to the Master Terminal and starts a heartbeat once open.
     */
    fun connectLanBus(wsUrl: String = "ws://10.0.2.2:8080/ws/lan-mesh") {
        // Runs before signing or closing the old bus. A rejected URL therefore leaves the current
        // connection untouched.
        validateLanHost(wsUrl) // HND-R-06

        // The signature covers the secret, tenant, location, terminal, this timestamp and a
        // 12-character nonce. The same values go in the headers so the Master can recompute it.
        val now = System.currentTimeMillis()
        val nonce = UUID.randomUUID().toString().take(12)
        val signature = LanHmacAuthenticator.signHandshake(
            lanSharedSecret,
            tenantId,
            locationId,
            terminalId,
            now,
            nonce
        )

        val separator = if (wsUrl.contains("?")) "&" else "?"
        // The identity and token travel both as query parameters and as headers on the upgrade
        // request.
        val fullWsUrl = "${wsUrl}${separator}tenantId=${tenantId}&locationId=${locationId}&terminalId=${terminalId}&token=${terminalToken}&deviceType=HANDHELD"
        val request = Request.Builder()
            .url(fullWsUrl)
            .addHeader("x-tenant-id", tenantId)
            .addHeader("x-location-id", locationId)
            .addHeader("x-terminal-id", terminalId)
            .addHeader("x-terminal-token", terminalToken)
            .addHeader("x-lan-timestamp", now.toString())
            .addHeader("x-lan-nonce", nonce)
            .addHeader("x-lan-signature", signature)
            .build()

        // A new bus replaces the open one, whose later callbacks then leave the link alone.
        lanWebSocket?.close(1000, "Handheld reconnect")
        // Example: the first call gets 1 and the second gets 2. When socket 1's onClosed arrives
        // after the close above, 1 != 2 and it returns.
        val generation = ++lanBusGeneration
        lanWebSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            // The old heartbeat is cancelled before a new one is launched, so two loops never run
            // on the same client.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (generation != lanBusGeneration) return
                _connectionStatus.value = ConnectionStatus.CONNECTED
                heartbeatJob?.cancel()
                heartbeatJob = scope.launch {
                    // Periodic keep-alive frame while the bus is open.
                    sendHeartbeats(webSocket, this@HandheldMeshClient)
                }
            }

            // Every text frame is handed straight to handleInboundLanMessage, on OkHttp's listener
            // thread.
            override fun onMessage(webSocket: WebSocket, text: String) {
                handleInboundLanMessage(text)
            }

            // Failure and clean close are treated alike: the heartbeat stops and submitOrder is
            // blocked until status becomes CONNECTED again.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (generation != lanBusGeneration) return
                heartbeatJob?.cancel()
                heartbeatJob = null
                _connectionStatus.value = ConnectionStatus.MASTER_UNREACHABLE
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (generation != lanBusGeneration) return
                heartbeatJob?.cancel()
                heartbeatJob = null
                _connectionStatus.value = ConnectionStatus.MASTER_UNREACHABLE
            }
        })
    }

    /**
     * Status goes to MASTER_UNREACHABLE at once rather than waiting for onClosed. That blocks
     * order entry immediately.
     */
    fun disconnectLanBus() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        lanWebSocket?.close(1000, "Handheld disconnect")
        lanWebSocket = null
        _connectionStatus.value = ConnectionStatus.MASTER_UNREACHABLE
    }

    /**
     * HND-R-06: every place the client resolves an address (base URL or WebSocket URL) MUST
     * pass through this guard. Any cloud Gateway hostname, or explicit gateway port 4000, is
     * a hard failure — not a warning.
     */
    internal fun validateLanHost(url: String) {
        // The lowercased form is used only for the path check. Host and port come from parsing the
        // raw URL.
        val normalizedUrl = url.lowercase().trim()
        val hasLegacyBusPath = Regex("/ws/lan[-]bus").containsMatchIn(normalizedUrl)
        // Syntax errors from URI are rethrown as IllegalArgumentException, so callers only need to
        // handle one exception type.
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            throw IllegalArgumentException("HND-R-06 Violation: Invalid LAN URI ($url)")
        }
        // A URL with no parsable host yields "", which matches no allowed form and is rejected.
        val host = uri.host?.lowercase()?.trim() ?: ""
        // URI reports -1 when no port is written. Only an explicit 4000 is rejected by port.
        val port = uri.port

        // Check if host matches standard, robust RFC 1918 LAN IP rules
        val ipv4Regex = Regex("^(10\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})|192\\.168\\.(\\d{1,3})\\.(\\d{1,3})|172\\.(1[6-9]|2\\d|3[0-1])\\.(\\d{1,3})\\.(\\d{1,3}))$")
        // This accepts dot-separated labels ending in ".local", such as "master-1.local". A bare
        // "local" does not match.
        val lanMdnsRegex = Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)*\\.local$")

        val isIpv4Private = ipv4Regex.matchEntire(host)?.let { matchResult ->
            val octets = host.split('.')
            octets.all { it.toIntOrNull()?.let { oct -> oct in 0..255 } ?: false }
        } ?: false

        val isAllowedHost = host == "localhost" || 
                            host == "127.0.0.1" || 
                            host == "::1" || 
                            isIpv4Private || 
                            lanMdnsRegex.matches(host)

        val targetsCloudGateway = port == 4000 || host.endsWith("venue-cloud.example") || hasLegacyBusPath

        // The check throws rather than returning a flag. Every caller relies on the exception to
        // stop before any state changes.
        if (!isAllowedHost || targetsCloudGateway) {
            throw IllegalArgumentException(
                "HND-R-06 Violation: Handheld MUST connect only to Master Terminal on LAN, never Gateway or cloud ($url)"
            )
        }
    }

    /**
     * Point the handheld at its local Venue Master. Every write from this device
     * (`submitOrder`) targets `{masterBaseUrl}/lan/mesh/orders`, so this is the control point — the handheld
     * never reaches the public cloud port :4000. The discovery flow calls this.
     */
    fun updateMasterUrl(newUrl: String) {
        // Validation comes before assignment, so a rejected URL leaves masterBaseUrl, masterHost
        // and masterPort as they were.
        validateLanHost(newUrl) // HND-R-06
        masterBaseUrl = newUrl
        // Host and port are re-read from the same accepted URL, so the bus URL and the HTTP base
        // point at one Master.
        URI(newUrl).let { masterHost = it.host; masterPort = it.port }
    }

    /**
     * Apply local handheld HTTP+LAN-bus configuration.
     */
    fun configureRuntime(
        host: String,
        port: Int,
        tenantId: String,
        locationId: String,
        terminalId: String,
        lanSharedSecret: String
    ) {
        val cleanHost = host.trim()
        val normalizedBase = "http://${cleanHost}:${port}"
        // Nothing is assigned until this passes, so a bad host leaves the whole configuration
        // unchanged. The open bus is not reconnected here.
        validateLanHost(normalizedBase)
        masterHost = cleanHost
        masterPort = port
        masterBaseUrl = normalizedBase
        this.tenantId = tenantId
        this.locationId = locationId
        this.terminalId = terminalId
        this.lanSharedSecret = lanSharedSecret
    }

    /**
     * Open the signed LAN bus connection to the configured Master Terminal.
     */
    fun connectConfiguredLanBus() {
        // The URL is built from masterHost and masterPort, then validated again inside
        // connectLanBus.
        connectLanBus("ws://${masterHost}:${masterPort}/ws/lan-mesh")
    }

    /**
     * Hook for discovered mDNS candidate events.
     */
    fun onMasterTerminalDiscovered(host: String, port: Int) {
        // The service name is a fixed label; only host and port come from the resolved service.
        val discovered = DiscoveredHandheldMaster(
            serviceName = "Peltero Master POS",
            host = host,
            port = port
        )
        // The old entry for the same host and port is removed and the new one appended, so a
        // re-found Master moves to the end without duplicates.
        _discoveredMasters.value = (_discoveredMasters.value.filterNot {
            it.host == host && it.port == port
        } + discovered)
        // This throws IllegalArgumentException for a non-LAN host after the list has been updated.
        // Callers must catch it, as the resolve listener does.
        updateMasterUrl("http://${host}:${port}")
    }

    /**
     * Best-effort pairing-mode discovery of Master Terminals advertised over NSD.
     */
    fun discoverMastersForPairing(context: Context) {
        // Any earlier listener is stopped first, so only one discovery runs. A missing NsdManager
        // returns silently.
        try {
            stopLanDiscovery()
            val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
            nsdManager = manager
            // The listener is stored so that stopLanDiscovery can unregister it later.
            val listener = DiscoverMastersListener(manager, this)
            discoveryListener = listener
            manager.discoverServices(MDNS_POS_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            // Discovery is best-effort.
        }
    }

    /**
     * Resolves each found service and reports it as a discovered Master Terminal.
     */
    private fun createDiscoveryListener(manager: NsdManager): NsdManager.DiscoveryListener =
        object : NsdManager.DiscoveryListener {
            // Lifecycle and loss events are ignored. A lost service is not removed from
            // discoveredMasters.
            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

            // Each found service is resolved to get its address and port before it is reported.
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        // Services without a resolved address are skipped. hostAddress gives the
                        // textual IP that validateLanHost checks.
                        val host = serviceInfo.host?.hostAddress ?: return
                        try {
                            // This updates the candidate list and the master URL together.
                            onMasterTerminalDiscovered(host, serviceInfo.port)
                        } catch (_: IllegalArgumentException) {
                            // Non-LAN hosts are rejected by the HND-R-06 guard.
                        }
                    }
                })
            }
        }

    /**
     * Pair handheld with master terminal and return bootstrap payload metadata.
     */
    suspend fun pairWithMaster(
        host: String,
        port: Int,
        pairingCode: String,
        deviceName: String
    ): Result<HandheldPairBootstrapPayload> = withContext(ioDispatcher) {
        try {
            // The URL is built from the arguments, not the stored master, so pairing can target a
            // candidate before it is adopted.
            val requestUrl = "http://${host}:${port}/lan/mesh/pair"
            validateLanHost(requestUrl)
            // The body carries the pairing code, the device name and the current terminalId. The
            // request has no signed headers.
            val jsonBody = mapAdapter.toJson(
                mapOf(
                    "pairingCode" to pairingCode,
                    "deviceName" to deviceName,
                    "terminalId" to terminalId
                )
            )
            val request = Request.Builder()
                .url(requestUrl)
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response on every path, including when parsing throws.
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // An empty or non-JSON body gives null instead of an exception. It is then
                // reported as a failure with the HTTP code.
                val parsed = runCatching { mapAdapter.fromJson(body) }.getOrNull()
                if (!response.isSuccessful || parsed == null) {
                    Result.failure(IllegalStateException("Pairing failed (${response.code})"))
                } else {
                    // Parsing exceptions, such as a table entry that is not an object, are caught
                    // by the outer try and become Result.failure.
                    Result.success(parseBootstrapPayload(host, port, parsed))
                }
            }
        } catch (e: Exception) {
            // Validation errors, network errors and timeouts all end here as a failed Result;
            // nothing is thrown to the caller.
            Result.failure(e)
        }
    }

    /**
     * Pull bootstrap data (tables/menu/staff/86/currency/tax) from master terminal.
     */
    suspend fun fetchBootstrap(): Result<HandheldPairBootstrapPayload> = withContext(ioDispatcher) {
        try {
            // This uses masterHost and masterPort, not masterBaseUrl, and is signed like the order
            // and table calls.
            val requestUrl = "http://${masterHost}:${masterPort}/lan/mesh/bootstrap"
            validateLanHost(requestUrl)
            val requestBuilder = buildSignedRequestBuilder(requestUrl).get()
            okHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val parsed = runCatching { mapAdapter.fromJson(body) }.getOrNull()
                if (!response.isSuccessful || parsed == null) {
                    Result.failure(IllegalStateException("Bootstrap sync failed (${response.code})"))
                } else {
                    Result.success(parseBootstrapPayload(masterHost, masterPort, parsed))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    /**
     * The result only returns values; nothing is applied to this client. The caller decides
     * whether to call configureRuntime with them.
     */
    internal fun parseBootstrapPayload(
        host: String,
        port: Int,
        parsed: Map<String, Any?>
    ): HandheldPairBootstrapPayload {
        // A missing or non-list "tables" value yields no tables. Entries without an id are
        // skipped.
        val rawTables = parsed["tables"] as? List<*> ?: emptyList<Any>()
        val tables = rawTables.mapNotNull { raw ->
            val obj = raw as Map<*, *>
            val id = obj["id"] as? String ?: ""
            if (id.isBlank()) return@mapNotNull null
            // Both "ORDERED" and "ORDERING" map to ORDERING, and a missing or unknown status
            // becomes AVAILABLE. The section is always "Main Dining".
            RestaurantTable(
                id = id,
                section = "Main Dining",
                status = when ((obj["status"] as? String ?: "AVAILABLE").uppercase()) {
                    "SEATED" -> TableStatus.SEATED
                    "ORDERED" -> TableStatus.ORDERING
                    "PAID" -> TableStatus.PAID
                    "ORDERING" -> TableStatus.ORDERING
                    else -> TableStatus.AVAILABLE
                },
                guests = (obj["guests"] as? Number)?.toInt() ?: 0,
                subtotal = (obj["currentSubtotal"] as? Number)?.toDouble(),
                note = if (((obj["guests"] as? Number)?.toInt() ?: 0) > 0)
                    ((obj["guests"] as Number).toInt()).toString() + " guests"
                else "Available"
            )
        }

        // A missing key gives an empty set, and duplicate ids collapse into one entry.
        @Suppress("UNCHECKED_CAST")
        val eightySixedItemIds = (parsed["eightySixedItemIds"] as? List<String> ?: emptyList()).toSet()

        // Items missing an id or name are dropped. priceCents is converted to units, so 1250
        // becomes 12.5.
        val rawMenu = parsed["menuItems"] as? List<*> ?: emptyList<Any>()
        val menuItems = rawMenu.mapNotNull { raw ->
            val obj = raw as Map<*, *>
            val id = obj["id"] as? String ?: ""
            val name = obj["name"] as? String ?: ""
            if (id.isBlank() || name.isBlank()) return@mapNotNull null
            // An item is out of stock if either its own is86ed flag is true or its id is in the 86
            // set.
            MenuItem(
                id = id,
                name = name,
                category = (obj["category"] as? String ?: "").ifBlank { "Menu" },
                subtitle = (obj["prepStation"] as? String ?: "").ifBlank { "GRILL" },
                price = ((obj["priceCents"] as? Number)?.toLong() ?: 0L) / 100.0,
                isOutStock = (obj["is86ed"] as? Boolean) == true || eightySixedItemIds.contains(id)
            )
        }

        // Staff rows without staffId or name are dropped. Every staff member gets the top-level
        // locationName as assignedStation, falling back to "Dining Room".
        val rawStaff = parsed["staff"] as? List<*> ?: emptyList<Any>()
        val staffPins = rawStaff.mapNotNull { raw ->
            val obj = raw as Map<*, *>
            val staffId = obj["staffId"] as? String ?: ""
            val name = obj["name"] as? String ?: ""
            if (staffId.isBlank() || name.isBlank()) return@mapNotNull null
            StaffPinEntity(
                id = staffId,
                name = name,
                pinHash = obj["pinHash"] as? String ?: "",
                pinSalt = (obj["pinSalt"] as? String ?: "").ifBlank { "cloud" },
                role = (obj["role"] as? String ?: "").ifBlank { "SERVER" },
                assignedStation = (parsed["locationName"] as? String ?: "").ifBlank { "Dining Room" }
            )
        }

        // Blank terminalId and lanSharedSecret fall back to this client's current values, so a
        // partial payload keeps the existing identity.
        return HandheldPairBootstrapPayload(
            masterHost = host,
            masterPort = port,
            tenantId = parsed["tenantId"] as? String ?: "",
            locationId = parsed["locationId"] as? String ?: "",
            venueName = parsed["venueName"] as? String ?: "",
            locationName = parsed["locationName"] as? String ?: "",
            currencyCode = (parsed["currencyCode"] as? String ?: "").ifBlank { "BDT" },
            taxRatePercent = (parsed["taxRatePercent"] as? Number)?.toDouble() ?: 0.0,
            terminalId = (parsed["terminalId"] as? String ?: "").ifBlank { terminalId },
            lanSharedSecret = (parsed["lanSharedSecret"] as? String ?: "").ifBlank { lanSharedSecret },
            tables = tables,
            menuItems = menuItems,
            staffPins = staffPins,
            eightySixedItemIds = eightySixedItemIds
        )
    }

    /**
     * This follows the same sequence as discoverMastersForPairing but registers a different
     * listener object.
     */
    fun startLanDiscovery(context: Context) {
        try {
            stopLanDiscovery()
            val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
            nsdManager = manager
            val listener = StartLanDiscoveryListener(manager, this)
            discoveryListener = listener
            manager.discoverServices(MDNS_POS_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            // Discovery is best-effort.
        }
    }

    /**
     * discoveryListener is cleared even when stopping throws, so a later start never reuses a
     * stale listener.
     */
    fun stopLanDiscovery() {
        try {
            discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) }
        } catch (_: Exception) {
            // no-op
        }
        discoveryListener = null
    }

    /**
     * Frames are matched by substring, so one frame containing both markers runs both branches.
     * Only the first match of each field is used.
     */
    fun handleInboundLanMessage(text: String) {
        // Regex-based handling of ITEM_86ED and LOCKOUT_RESET push frames from the LAN bus.
        if (text.contains("ITEM_86ED")) {
            // For {"type":"ITEM_86ED","itemId":"m7","is86ed":false}, the listener receives ("m7",
            // false).
            val itemIdMatch = Regex("\"itemId\"\\s*:\\s*\"([^\"]+)\"").find(text)
            val state86Match = Regex("\"is86ed\"\\s*:\\s*(true|false)").find(text)
            val itemId = itemIdMatch?.groupValues?.getOrNull(1)
            // A missing or unmatched is86ed field defaults to true.
            val is86ed = state86Match?.groupValues?.getOrNull(1)?.toBoolean() ?: true
            if (!itemId.isNullOrBlank()) {
                onInbound86Updated?.invoke(itemId, is86ed)
            }
        }
        // The reset applies only when the frame's first terminalId equals this client's
        // terminalId. The id passed on is read from the managerId field.
        if (text.contains("LOCKOUT_RESET")) {
            val targetTerminalMatch = Regex("\"terminalId\"\\s*:\\s*\"([^\"]+)\"").find(text)
            val unlockedStaffIdMatch = Regex("\"managerId\"\\s*:\\s*\"([^\"]+)\"").find(text)
            
            val targetTerminalId = targetTerminalMatch?.groupValues?.getOrNull(1)
            val unlockedStaffId = unlockedStaffIdMatch?.groupValues?.getOrNull(1)
            
            if (!unlockedStaffId.isNullOrBlank() && targetTerminalId == terminalId) {
                onInboundLockoutReset?.invoke(unlockedStaffId)
            }
        }
    }

    /**
     * Each call takes a new timestamp and nonce, so a builder should be used for one request. The
     * caller adds the HTTP method.
     */
    private fun buildSignedRequestBuilder(
        requestUrl: String
    ): Request.Builder {
        val timestampMs = System.currentTimeMillis()
        // The nonce is the first 12 characters of a random UUID string: eight hex digits, a hyphen
        // and three more.
        val nonce = UUID.randomUUID().toString().take(12)
        val signature = LanHmacAuthenticator.signHandshake(
            secret = lanSharedSecret,
            tenantId = tenantId,
            locationId = locationId,
            terminalId = terminalId,
            timestampEpochMs = timestampMs,
            nonce = nonce
        )

        return Request.Builder()
            .url(requestUrl)
            .addHeader("x-tenant-id", tenantId)
            .addHeader("x-location-id", locationId)
            .addHeader("x-terminal-id", terminalId)
            .addHeader("x-terminal-token", terminalToken)
            .addHeader("x-lan-timestamp", timestampMs.toString())
            .addHeader("x-lan-nonce", nonce)
            .addHeader("x-lan-signature", signature)
    }

    /**
     * Submits a handheld order to the Master Terminal via LAN.
     */
    suspend fun submitOrder(order: HandheldOrderCreateDto): Result<HandheldOrderAckDto> {
        // Order entry is refused without any network call while status is not CONNECTED.
        if (_connectionStatus.value != ConnectionStatus.CONNECTED) {
            return Result.failure(IOException("RES-30: Master Terminal is unreachable; order entry disabled"))
        }
        val normalizedBase = if (masterBaseUrl.endsWith("/")) masterBaseUrl else "$masterBaseUrl/"
        val requestUrl = normalizedBase + "lan/mesh/orders"
        val jsonBody = createAdapter.toJson(order)
        // The request is signed here, on the caller's thread, before the switch to ioDispatcher.
        val request = buildSignedRequestBuilder(requestUrl)
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .build()

        return withContext(ioDispatcher) {
            try {
                // A non-2xx reply or an exception marks the Master unreachable. Any parsed
                // acknowledgement, accepted or not, marks it connected.
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        _connectionStatus.value = ConnectionStatus.MASTER_UNREACHABLE
                        return@withContext Result.failure(IOException("Server error HTTP ${response.code}"))
                    }
                    val responseBodyString = response.body?.string() ?: ""
                    // A JSON null throws here, and malformed JSON throws from fromJson. Both reach
                    // the catch below and set MASTER_UNREACHABLE.
                    val ack = ackAdapter.fromJson(responseBodyString)
                        ?: throw IOException("Empty or invalid ORDER_ACK frame from Master Terminal")
                    // Success needs both ack true and a status other than "REJECTED", compared
                    // ignoring case.
                    if (ack.ack && !ack.status.equals("REJECTED", ignoreCase = true)) {
                        _connectionStatus.value = ConnectionStatus.CONNECTED
                        Result.success(ack)
                    } else {
                        // The Master answered: a rejected order leaves the link connected.
                        _connectionStatus.value = ConnectionStatus.CONNECTED
                        Result.failure(IOException("Master Terminal rejected order (${ack.status})"))
                    }
                }
            } catch (e: Exception) {
                _connectionStatus.value = ConnectionStatus.MASTER_UNREACHABLE
                Result.failure(e)
            }
        }
    }

    /**
     * On reconnect, fetch table state from master terminal and update the connection status.
     */
    suspend fun reconnectAndSync(): Result<HandheldTableStateDto> {
        // Status is set from the outcome here as well, so an unparsable body that fetchTableState
        // leaves unmarked still becomes MASTER_UNREACHABLE.
        val result = fetchTableState()
        _connectionStatus.value = if (result.isSuccess) ConnectionStatus.CONNECTED else ConnectionStatus.MASTER_UNREACHABLE
        return result
    }

    /**
     * Fetch current table state from Master Terminal via LAN REST.
     */
    suspend fun fetchTableState(): Result<HandheldTableStateDto> {
        // Unlike submitOrder, there is no status gate, so this can probe the Master while it is
        // marked unreachable.
        val normalizedBase = if (masterBaseUrl.endsWith("/")) masterBaseUrl else "$masterBaseUrl/"
        val requestUrl = normalizedBase + "lan/mesh/tables"
        val request = buildSignedRequestBuilder(requestUrl).get().build()

        return withContext(ioDispatcher) {
            try {
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        _connectionStatus.value = ConnectionStatus.MASTER_UNREACHABLE
                        return@withContext Result.failure(IOException("HTTP ${response.code}"))
                    }
                    val bodyString = response.body?.string() ?: ""
                    val state = tableStateAdapter.fromJson(bodyString)
                    // A null body returns failure without changing status. reconnectAndSync covers
                    // that case.
                    if (state != null) {
                        _connectionStatus.value = ConnectionStatus.CONNECTED
                        Result.success(state)
                    } else {
                        Result.failure(IOException("Invalid table state format"))
                    }
                }
            } catch (e: Exception) {
                _connectionStatus.value = ConnectionStatus.MASTER_UNREACHABLE
                Result.failure(e)
            }
        }
    }

    /**
     * Overrides the current connection status.
     */
    fun setConnectionStatus(status: ConnectionStatus) {
        // For example, setting CONNECTED re-enables submitOrder without any network check.
        _connectionStatus.value = status
    }

    companion object {
        /**
         * Both startLanDiscovery and discoverMastersForPairing browse for this DNS-SD service
         * type.
         */
        const val MDNS_POS_SERVICE_TYPE = "_peltero-pos._tcp."
    }
}
