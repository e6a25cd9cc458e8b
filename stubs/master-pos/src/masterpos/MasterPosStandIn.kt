/**
 * Stand-in for the Master Terminal (the venue's Master POS), which the handheld reaches over the
 * LAN and which can't be had here. It replaces that server for tests and local runs: a small
 * working server on 127.0.0.1 (okhttp3 mockwebserver) that answers pairing, bootstrap, tables,
 * orders and the signed LAN bus WebSocket from its data file (venue.json) and the requests it gets.
 */
package masterpos

import com.peltero.contract.LanHmacAuthenticator
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

data class Settings(val port: Int = 0, val pinIterations: Int = 100_000)
data class Table(val id: String, val seats: Int, val status: String, val guests: Int, val subtotal: Double)
data class Item(
    val id: String, val name: String, val category: String, val prepStation: String,
    val priceCents: Long, val is86ed: Boolean,
)
data class Staff(val staffId: String, val name: String, val role: String, val pin: String)
data class Venue(
    val settings: Settings, val tenantId: String, val locationId: String, val venueName: String,
    val locationName: String, val currencyCode: String, val taxRatePercent: Double,
    val pairingCode: String, val lanSharedSecret: String,
    val tables: List<Table>, val menu: List<Item>, val staff: List<Staff>,
)

class MasterPosStandIn(dataFile: File = File("stubs/master-pos/venue.json"), port: Int? = null) {
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val json = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    /** The data file as loaded; PINs here are plain, only their hashes go over the wire. */
    val venue: Venue = moshi.adapter(Venue::class.java).fromJson(dataFile.readText())!!
    private val requestedPort = port ?: venue.settings.port
    private val pinHashes = venue.staff.associate { it.staffId to hashPin(it.pin) }

    private val lock = Any()
    private val tables = LinkedHashMap(venue.tables.associateBy { it.id })
    private val eightySixed = venue.menu.filter { it.is86ed }.map { it.id }.toMutableSet()
    private var pairedCount = 0
    private var ticketNumber = 0
    private var highestSequence = 0L

    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val connections = CopyOnWriteArrayList<String>()
    private val heartbeatFrames = CopyOnWriteArrayList<String>()
    /** Terminal ids of the signed LAN bus connections accepted, in order. */
    val signedConnections: List<String> get() = connections
    /** Heartbeat frames received on the LAN bus. */
    val heartbeats: List<String> get() = heartbeatFrames

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }
    val port: Int get() = server.port
    /** HTTP and WebSocket requests received. */
    val requestCount: Int get() = server.requestCount

    fun start(): MasterPosStandIn {
        server.start(InetAddress.getByName("127.0.0.1"), requestedPort)
        println("Master POS stand-in listening on http://127.0.0.1:$port (pairing code ${venue.pairingCode})")
        return this
    }

    /** Closes the server and every open LAN bus connection. */
    fun stop() = server.shutdown()

    /** Current tables, as changed by orders. */
    fun tables(): List<Table> = synchronized(lock) { tables.values.toList() }

    /** Ids of the menu items currently 86ed. */
    fun eightySixedIds(): Set<String> = synchronized(lock) { eightySixed.toSet() }

    fun push86(itemId: String, is86ed: Boolean) {
        synchronized(lock) { if (is86ed) eightySixed += itemId else eightySixed -= itemId }
        broadcast(mapOf("eventType" to "ITEM_86ED", "itemId" to itemId, "is86ed" to is86ed))
    }

    fun pushLockoutReset(terminalId: String, managerId: String) =
        broadcast(mapOf("eventType" to "LOCKOUT_RESET", "terminalId" to terminalId, "managerId" to managerId))

    private fun broadcast(frame: Map<String, Any?>) {
        val text = json.toJson(frame + ("timestampMs" to System.currentTimeMillis()))
        sockets.forEach { it.send(text) }
        println("pushed to ${sockets.size} handheld(s): $text")
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath
        if (path == "/lan/mesh/pair" && request.method == "POST") return pair(request)
        val route = "${request.method} $path"
        if (route !in ROUTES) return reply(404, mapOf("message" to "No route $route"))
        if (!signed(request)) return reply(401, mapOf("message" to "Bad or stale LAN signature"))
        val terminalId = request.getHeader("x-terminal-id").orEmpty()
        return when (path) {
            "/lan/mesh/bootstrap" -> reply(200, bootstrap(terminalId))
            "/lan/mesh/tables" -> reply(200, tableState())
            "/lan/mesh/orders" -> order(request)
            else -> MockResponse().withWebSocketUpgrade(busListener(terminalId))
        }
    }

    private fun signed(r: RecordedRequest): Boolean {
        val h = { name: String -> r.getHeader(name).orEmpty() }
        return h("x-tenant-id") == venue.tenantId && h("x-location-id") == venue.locationId &&
            LanHmacAuthenticator.verifyHandshake(
                venue.lanSharedSecret, h("x-tenant-id"), h("x-location-id"), h("x-terminal-id"),
                h("x-lan-timestamp").toLongOrNull() ?: 0L, h("x-lan-nonce"), h("x-lan-signature"),
            )
    }

    private fun pair(request: RecordedRequest): MockResponse {
        val body = runCatching { json.fromJson(request.body.readUtf8()) }.getOrNull()
        if (body?.get("pairingCode") != venue.pairingCode) {
            return reply(403, mapOf("message" to "Pairing code not accepted by Master POS"))
        }
        val terminalId = synchronized(lock) { "hnld-%02d".format(++pairedCount) }
        println("paired ${body["deviceName"]} as $terminalId")
        return reply(200, bootstrap(terminalId))
    }

    private fun bootstrap(terminalId: String): Map<String, Any?> = synchronized(lock) {
        mapOf(
            "tenantId" to venue.tenantId, "locationId" to venue.locationId,
            "venueName" to venue.venueName, "locationName" to venue.locationName,
            "currencyCode" to venue.currencyCode, "taxRatePercent" to venue.taxRatePercent,
            "terminalId" to terminalId, "lanSharedSecret" to venue.lanSharedSecret,
            "tables" to tables.values.map(::tableJson),
            "menuItems" to venue.menu.map {
                mapOf(
                    "id" to it.id, "name" to it.name, "category" to it.category,
                    "prepStation" to it.prepStation, "priceCents" to it.priceCents,
                    "is86ed" to (it.id in eightySixed),
                )
            },
            "staff" to venue.staff.map {
                val hash = pinHashes.getValue(it.staffId)
                mapOf(
                    "staffId" to it.staffId, "name" to it.name, "role" to it.role,
                    "pinHash" to hash, "pinSalt" to hash.split('$')[2],
                )
            },
            "eightySixedItemIds" to eightySixed.toList(),
        )
    }

    private fun tableJson(t: Table) = mapOf(
        "id" to t.id, "seats" to t.seats, "status" to t.status, "guests" to t.guests, "currentSubtotal" to t.subtotal,
    )

    private fun tableState() = synchronized(lock) {
        mapOf(
            "tables" to tables.values.map(::tableJson),
            "serverTimeEpochMs" to System.currentTimeMillis(),
            "highestSequence" to highestSequence,
        )
    }

    private fun order(request: RecordedRequest): MockResponse {
        val body = runCatching { json.fromJson(request.body.readUtf8()) }.getOrNull()
            ?: return reply(400, mapOf("message" to "Order body is not JSON"))
        val sequence = (body["sequence"] as? Number)?.toLong() ?: 0L
        val ack = mutableMapOf<String, Any?>(
            "eventId" to body["eventId"], "sequence" to sequence, "timestampMs" to System.currentTimeMillis(),
        )
        synchronized(lock) {
            val table = tables[body["tableId"]]
            if (table == null) {
                ack += mapOf("ack" to false, "orderUuid" to "", "ticketNumber" to 0, "status" to "REJECTED")
            } else {
                val total = (body["items"] as? List<*>).orEmpty().sumOf {
                    val line = it as Map<*, *>
                    ((line["quantity"] as? Number)?.toDouble() ?: 0.0) * ((line["unitPrice"] as? Number)?.toDouble() ?: 0.0)
                }
                tables[table.id] = table.copy(
                    status = "ORDERED",
                    guests = (body["guestCount"] as? Number)?.toInt() ?: table.guests,
                    subtotal = Math.round((table.subtotal + total) * 100) / 100.0,
                )
                highestSequence = maxOf(highestSequence, sequence)
                ack += mapOf(
                    "ack" to true, "orderUuid" to UUID.randomUUID().toString(),
                    "ticketNumber" to ++ticketNumber, "status" to "ACCEPTED",
                )
            }
        }
        println("order for table ${body["tableId"]}: ${ack["status"]}")
        return reply(200, ack)
    }

    private fun busListener(terminalId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            connections += terminalId
            println("LAN bus open: $terminalId")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.contains("\"HEARTBEAT\"")) {
                heartbeatFrames += text
                println("heartbeat: $text")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    private fun reply(code: Int, body: Map<String, Any?>) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(json.toJson(body))

    /** `pbkdf2_sha256$iterations$salt$hash`; the salt's hex text is used as UTF-8 bytes. */
    private fun hashPin(pin: String): String {
        val iterations = venue.settings.pinIterations
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val spec = PBEKeySpec(pin.toCharArray(), salt.toByteArray(Charsets.UTF_8), iterations, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return "pbkdf2_sha256\$$iterations\$$salt\$" + hash.joinToString("") { "%02x".format(it) }
    }

    private companion object {
        val ROUTES = setOf("GET /lan/mesh/bootstrap", "GET /lan/mesh/tables", "POST /lan/mesh/orders", "GET /ws/lan-mesh")
    }
}

/**
 * Starts the stand-in (optional argument: data file) and reads commands from standard input:
 * `86 <itemId> [on|off]`, `reset <terminalId> <managerId>`, `quit`.
 */
fun main(args: Array<String>) {
    val standIn = MasterPosStandIn(args.firstOrNull()?.let(::File) ?: File("stubs/master-pos/venue.json")).start()
    println("commands: 86 <itemId> [on|off] | reset <terminalId> <managerId> | quit")
    for (line in generateSequence(::readLine)) {
        val words = line.trim().split(Regex("\\s+"))
        when {
            words[0] == "86" && words.size in 2..3 -> standIn.push86(words[1], words.getOrNull(2) != "off")
            words[0] == "reset" && words.size == 3 -> standIn.pushLockoutReset(words[1], words[2])
            words[0] == "quit" -> return standIn.stop()
            words[0].isNotEmpty() -> println("unknown command: $line")
        }
    }
    // Standard input closed: keep serving until the process is stopped.
    Thread.currentThread().join()
}
