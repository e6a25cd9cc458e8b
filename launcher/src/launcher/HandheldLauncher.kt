/*
 * The start command. Android's part is played by Robolectric: this class launches MainActivity in
 * Robolectric (graphics mode NATIVE) beside the Master Terminal stand-in (stubs/master-pos), plays
 * the LAN's part for NSD discovery, takes the user's input as steps (a file or standard input, one
 * a line) and prints the texts on the screen after each step. It is not a test: the test command
 * does not run it. README.md shows how to start it and the steps it takes.
 */
package launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.network.HandheldMeshClient
import java.io.File
import java.net.InetAddress
import java.time.Duration
import kotlin.system.exitProcess
import masterpos.MasterPosStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Robolectric runner supplies the Android framework. NATIVE graphics mode lets the screenshot
 * step draw real pixels into a Bitmap. The qualifiers fix the screen at 320dp wide and 900dp tall,
 * so every run lays out the same way.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h900dp")
class HandheldLauncher {
    /**
     * An empty compose rule sets no content of its own; it finds nodes and drives the clock in
     * whatever activity ActivityScenario launched.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Discovery listeners already answered; add returns false for one seen before, so showScreen
     * answers each listener only once.
     */
    private val announced = mutableSetOf<NsdManager.DiscoveryListener>()
    /**
     * Set in run before the first showScreen, which puts it into every resolved service.
     */
    private var masterPort = 0

    /**
     * Starts the master side, launches the activity, then runs each step and prints the screen
     * after it. Closing happens only once the input ends.
     */
    @Test fun run() {
        val external = System.getProperty("master.port")?.toIntOrNull()
        // With port 0 the listening port is read back from master.port below, not assumed.
        val master = if (external == null) MasterPosStandIn(port = 0).start() else null
        masterPort = external ?: master!!.port
        println("Master Terminal stand-in on 127.0.0.1:$masterPort")
        // A var, because the restart step replaces the scenario.
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        showScreen()
        // "-" (the default, also set by main) means standard input.
        val steps = System.getProperty("launcher.steps", "-")
        val input = if (steps == "-") System.`in`.bufferedReader() else File(steps).bufferedReader()
        // The sequence is lazy, so steps from standard input run as each line arrives. Blank lines
        // and lines starting with # are skipped.
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            // A quoted run keeps its spaces. For example, tap "Table 12" gives [tap, Table 12]. An
            // unquoted word falls to the second group.
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            // A missing argument becomes "", which the branches below see as is.
            val arg = words.getOrElse(1) { "" }
            // Any failure in a step is printed and the loop goes on to the next line.
            try {
                // words is never empty here: the line is non-blank after trimming, so \S+ matches
                // at least once.
                when (words[0]) {
                    "tap" -> node(arg).performClick()
                    "type" -> node(arg).performTextReplacement(words.drop(2).joinToString(" "))
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> {
                        // The main looper and the compose clock are both advanced. "wait 3" moves
                        // them by 3 seconds and 3000 ms. A non-numeric argument throws and is
                        // caught below.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(arg.toLong()))
                        compose.mainClock.advanceTimeBy(arg.toLong() * 1000)
                    }
                    "restart" -> {
                        // The old activity is closed before a fresh one is launched.
                        scenario.close()
                        scenario = ActivityScenario.launch(MainActivity::class.java)
                    }
                    "screenshot" -> scenario.onActivity { activity ->
                        val root = activity.window.decorView
                        // The bitmap is sized from the decor view, so a view not yet laid out
                        // (width 0) makes createBitmap throw, which is caught.
                        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                        root.draw(Canvas(bitmap))
                        // The file is written relative to the process's working directory when arg
                        // is a relative path.
                        File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("saved $arg")
                    }
                    "86" -> master?.push86(arg, words.getOrNull(2) != "off") ?: println("! type it at the stand-in's console")
                    "reset" -> master?.pushLockoutReset(arg, words.getOrElse(2) { "MGR" }) ?: println("! type it at the stand-in's console")
                    else -> println("! steps: tap, type, back, wait, restart, screenshot, 86, reset")
                }
            } catch (e: Throwable) {
                // Only the first line of the message is shown. A null message prints "null".
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
            // The screen is printed after every step, including failed ones.
            showScreen()
        }
        scenario.close()
        master?.stop()
    }

    /** A node by test tag, then by text or content description, then by a part of its text; scrolled to where it can be. */
    private fun node(target: String): SemanticsNodeInteraction {
        // Matchers are tried in order: exact tag, exact text, content description, then
        // case-insensitive substring. The first matcher with any node wins, and its first node is
        // used.
        for (matcher in listOf(hasTestTag(target), hasText(target), hasContentDescription(target), hasText(target, substring = true, ignoreCase = true))) {
            val nodes = compose.onAllNodes(matcher)
            // Scrolling fails for nodes outside a scrollable container; that failure is ignored.
            if (nodes.fetchSemanticsNodes().isNotEmpty()) return nodes[0].also { runCatching { it.performScrollTo() } }
        }
        // Throws IllegalStateException, which run catches and prints.
        error("nothing on the screen matches \"$target\"")
    }

    /** Lets the app settle, answers any new NSD discovery with the stand-in, prints the screen. */
    private fun showScreen() {
        // Real time lets background threads finish before compose waits for idle.
        Thread.sleep(300)
        compose.waitForIdle()
        val nsd = ApplicationProvider.getApplicationContext<Context>().getSystemService(NsdManager::class.java)
        // Each listener for the POS service type that has not yet been answered gets exactly one
        // found service.
        shadowOf(nsd).getDiscoveryListeners(HandheldMeshClient.MDNS_POS_SERVICE_TYPE).orEmpty().filter { announced.add(it) }.forEach { listener ->
            val found = NsdServiceInfo().apply {
                serviceName = "Master Terminal"
                serviceType = HandheldMeshClient.MDNS_POS_SERVICE_TYPE
            }
            // The service is reported found first, so the app can ask to resolve it. Resolve
            // listeners are then answered with loopback and masterPort.
            listener.onServiceFound(found)
            shadowOf(nsd).getResolveListeners(found).orEmpty().forEach {
                it.onServiceResolved(NsdServiceInfo().apply {
                    serviceName = found.serviceName
                    serviceType = found.serviceType
                    host = InetAddress.getByName("127.0.0.1")
                    port = masterPort
                })
            }
            // Lets the app settle after each answered listener before the screen is read.
            compose.waitForIdle()
        }
        // The unmerged tree keeps each text node separate. All texts are joined with " | ".
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
        println(texts.joinToString(" | "))
    }

    /**
     * Depth-first: a node's texts, then its editable text in brackets, then its children's. A
     * field holding "ab" gives "[ab]".
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }) +
            node.children.flatMap { texts(it) }
}

/** `java launcher.HandheldLauncherKt [steps file, or - for standard input]` */
fun main(args: Array<String>) {
    // The first argument, or "-" for standard input when none is given.
    System.setProperty("launcher.steps", args.getOrElse(0) { "-" })
    // JUnitCore runs run() as a test, so the runner, the rule and the annotations take effect.
    val result = JUnitCore().run(HandheldLauncher::class.java)
    // Failure traces are printed because JUnitCore itself prints nothing.
    result.failures.forEach { println(it.trace) }
    // Exit code 1 if the run failed, 0 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
