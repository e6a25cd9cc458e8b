package com.example

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.example.data.local.HandheldDatabase
import com.example.data.local.HandheldTerminalConfigStore
import com.example.model.ScreenState
import com.example.network.HandheldMeshClient
import com.example.viewmodel.PelteroViewModel
import java.net.InetAddress
import java.time.Duration
import masterpos.MasterPosStandIn
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Master POS stand-in on a free loopback port and the view model built as MainActivity builds
 * it. Use as `@get:Rule val lan = LanTestFixture()`; the stand-in stops after each test.
 */
class LanTestFixture : ExternalResource() {
    val ctx: Context = RuntimeEnvironment.getApplication()
    val standIn = MasterPosStandIn(port = 0).start()
    val db: HandheldDatabase = HandheldDatabase.createInMemory(ctx)
    val store = HandheldTerminalConfigStore(ctx)

    override fun after() {
        standIn.stop()
        db.close()
    }

    fun newViewModel() = PelteroViewModel(handheldDao = db.handheldDao(), configStore = store)

    /** Plays the LAN's part in discovery: the stand-in is found and resolves to 127.0.0.1. */
    fun announce() {
        val nsd = shadowOf(ctx.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply {
            serviceName = "Master POS"
            serviceType = HandheldMeshClient.MDNS_POS_SERVICE_TYPE
        }
        nsd.getDiscoveryListeners(HandheldMeshClient.MDNS_POS_SERVICE_TYPE)!!.forEach { it.onServiceFound(info) }
        val resolveListeners = nsd.getResolveListeners(info)!!
        info.host = InetAddress.getByName("127.0.0.1")
        info.port = standIn.port
        resolveListeners.forEach { it.onServiceResolved(info) }
    }

    /** Pairs with the stand-in's code and waits for the PIN screen. */
    fun pair(vm: PelteroViewModel) {
        vm.pairWithMasterPos("127.0.0.1", standIn.port, standIn.venue.pairingCode, "Handheld A")
        await { vm.uiState.value.isPaired && vm.uiState.value.currentScreen == ScreenState.PIN_UNLOCK }
    }

    /** Enters [pin] and unlocks; waits for table select. */
    fun unlock(vm: PelteroViewModel, pin: String) {
        pin.forEach { vm.onPinDigit(it.toString()) }
        vm.onUnlock()
        await { vm.uiState.value.activeStaff != null }
        // The unlock screen holds for 300 ms on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        await { vm.uiState.value.currentScreen == ScreenState.TABLE_SELECT }
    }

    /** Idles the main looper until [predicate] holds, failing after [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000, predicate: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (predicate()) return
            if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
