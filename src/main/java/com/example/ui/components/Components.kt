/*
 * Shared Compose building blocks for the app's screens: money formatting, the brand badge, the top
 * bar with its master-link chip, the primary button, a self-dismissing toast, the screen frame,
 * the bottom action bar, the offline notice, and chip and stepper controls. LanScreen builds each
 * screen from the Scaffold, placing DineviqueTopBar at the top and the caller's bottom bar and
 * scrolling column below it. Each piece takes its state and callbacks from the caller and keeps
 * none of its own, except the toast's timer. Test tags on the controls give UI tests and the
 * launcher stable names to find them by.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.ConnectionStatus
import com.example.ui.theme.amberBrand
import com.example.ui.theme.canvasIvory
import com.example.ui.theme.darkSlate
import com.example.ui.theme.statusAlert
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.peltero.contract.MoneyMath
import kotlinx.coroutines.delay

/** How long a toast stays before it dismisses itself. */
private const val TOAST_VISIBLE_MS = 3_000L

/** Formats an amount through MoneyMath's whole cents, e.g. 12.5 in "USD" gives "$12.50". */
internal fun formatMoney(amount: Double, currencyCode: String = "USD"): String =
    MoneyMath.formatCurrency(MoneyMath.doubleToCents(amount), currencyCode)

/**
 * A 64dp dark rounded square with the icon centred inside it.
 */
@Composable
fun BrandLogoBadge() {
    // Clipping comes before the background, so the background fills only the rounded shape.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(darkSlate)
            .testTag("brand_logo_badge"),
        contentAlignment = Alignment.Center
    ) {
        // The content description makes the badge findable by description in UI tests.
        Icon(Icons.Filled.PointOfSale, contentDescription = "Peltero", tint = amberBrand, modifier = Modifier.size(34.dp))
    }
}

/**
 * Title, icon and the Master link chip. With onToggleConnection the chip is tappable: it takes the
 * link offline or reconnects it.
 */
@Composable
fun DineviqueTopBar(
    title: String,
    icon: ImageVector,
    connectionStatus: ConnectionStatus,
    onToggleConnection: (() -> Unit)? = null
) {
    // Only CONNECTED counts as connected. Every other status shows the alert colour and "MASTER
    // UNREACHABLE".
    val connected = connectionStatus == ConnectionStatus.CONNECTED
    // statusBarsPadding keeps the bar's content below the system status bar while the background
    // still fills behind it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(darkSlate)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null description marks the icon as decorative for accessibility.
        Icon(icon, contentDescription = null, tint = amberBrand, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title the remaining width, which pushes the chip to the right edge.
        // maxLines keeps a long title to one line.
        Text(
            text = title,
            color = canvasIvory,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            modifier = Modifier.weight(1f).testTag("top_bar_title")
        )
        // clickable comes before padding, so the padded area also takes taps. Without a callback
        // the chip is plain Modifier and does nothing when tapped.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (connected) statusSuccess else statusAlert)
                .then(if (onToggleConnection != null) Modifier.clickable(onClick = onToggleConnection) else Modifier)
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .testTag("connection_status_chip"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An 8dp white dot before the label.
            Box(Modifier.size(8.dp).clip(CircleShape).background(Color.White))
            Spacer(Modifier.width(6.dp))
            // The label follows the connected flag computed above.
            Text(
                text = if (connected) "CONNECTED" else "MASTER UNREACHABLE",
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The caller's modifier is applied first, then full width, a fixed 52dp height and the test tag.
 */
@Composable
fun DineviquePrimaryButton(
    text: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    containerColor: Color = amberBrand,
    contentColor: Color = textInk,
    testTag: String = "",
    modifier: Modifier = Modifier
) {
    // The disabled colours equal the enabled ones, so a disabled button looks unchanged but does
    // not fire onClick.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor,
            disabledContentColor = contentColor
        ),
        modifier = modifier.fillMaxWidth().height(52.dp).testTag(testTag)
    ) {
        // The icon and its 8dp gap are added only when an icon is given.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        // The label is always bold, whatever the colours.
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/** Shows a non-null message; a tap or TOAST_VISIBLE_MS dismisses it. */
@Composable
fun TopToastNotification(toastMessage: String?, onDismissToast: () -> Unit) {
    // With no message nothing is composed, so no timer runs.
    if (toastMessage == null) return
    // Keyed on the text. A different message restarts the full three seconds; the same text set
    // again while it is showing does not.
    LaunchedEffect(toastMessage) {
        // The timer is cancelled if the toast leaves composition first, for example when a tap
        // clears the message.
        delay(TOAST_VISIBLE_MS)
        // Same callback as the tap, so either way ends in the caller clearing the message.
        onDismissToast()
    }
    // 60dp of vertical padding places the toast below the top bar. A tap dismisses it early.
    Surface(
        modifier = Modifier
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 60.dp)
            .clickable(onClick = onDismissToast)
            .testTag("top_toast"),
        shape = RoundedCornerShape(12.dp),
        color = darkSlate,
        shadowElevation = 6.dp
    ) {
        // The message text in ivory on the dark surface.
        Text(
            text = toastMessage,
            color = canvasIvory,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        )
    }
}

/**
 * The frame of the screens: the top bar with its link chip (tappable when [onToggleLanConnection]
 * is given), an optional fixed bottom bar, and the scrolling content.
 */
@Composable
internal fun LanScreen(
    title: String,
    icon: ImageVector,
    connectionStatus: ConnectionStatus,
    onToggleLanConnection: (() -> Unit)?,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // The Scaffold's insets padding comes first, then the scroll, then the inner padding, so the
    // inner padding scrolls with the content.
    Scaffold(
        topBar = { DineviqueTopBar(title, icon, connectionStatus, onToggleLanConnection) },
        bottomBar = bottomBar,
        containerColor = canvasIvory
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

/** The fixed actions under a screen's content. */
@Composable
internal fun BottomActionBar(content: @Composable RowScope.() -> Unit) {
    // navigationBarsPadding keeps the actions above the system navigation bar.
    Row(
        modifier = Modifier.background(surfaceWhite).navigationBarsPadding().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/** The offline notice for screens that can reconnect; shown only while notice is set. */
@Composable
fun StaleStateNotice(notice: String?, onReconnect: () -> Unit) {
    // A null notice shows nothing.
    if (notice == null) return
    // A lightly tinted box with an alert-coloured border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(statusAlert.copy(alpha = 0.1f))
            .border(1.dp, statusAlert, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("stale_state_notice")
    ) {
        // The heading row pairs a cloud-off icon with the offline text.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.CloudOff, contentDescription = null, tint = statusAlert, modifier = Modifier.size(18.dp))
            // The heading text comes from string resources.
            Text(
                stringResource(com.example.R.string.offline_master_unreachable),
                color = statusAlert,
                fontWeight = FontWeight.Bold
            )
        }
        // The caller's notice text sits under the heading.
        Text(notice, color = textInk, style = MaterialTheme.typography.bodySmall)
        // Tagged so tests can tap the reconnect action.
        TextButton(onClick = onReconnect, modifier = Modifier.testTag("reconnect_sync_button")) {
            Text(stringResource(com.example.R.string.reconnect_and_sync), color = statusAlert, fontWeight = FontWeight.Bold)
        }
    }
}

/** Chips wrap instead of scrolling sideways, so each stays reachable by scrolling the screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChipRow(content: @Composable () -> Unit) {
    // Chips past the available width move to a new line.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

/**
 * A filter chip that is dark with ivory text when selected.
 */
@Composable
internal fun Choice(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    // The caller decides selection; the chip only reports taps through onClick.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = darkSlate, selectedLabelColor = canvasIvory),
        modifier = Modifier.testTag(tag)
    )
}

/** label, − value +; the buttons are tagged "<tag>_minus" and "<tag>_plus", the value "<tag>_value". */
@Composable
internal fun Stepper(label: String, value: Int, tag: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    // Label, then the minus button, the value, and the plus button, in one row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) pushes the buttons and value to the right.
        Text(label, color = textInk, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // Descriptions read "Less <label>" and "More <label>", so each button is findable by
        // description.
        IconButton(onClick = onMinus, modifier = Modifier.testTag("${tag}_minus")) {
            Icon(Icons.Filled.Remove, contentDescription = "Less $label", tint = textInk)
        }
        // The value is shown as given; any bounds are kept by the caller's callbacks.
        Text("$value", color = textInk, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("${tag}_value"))
        // The plus button mirrors the minus one.
        IconButton(onClick = onPlus, modifier = Modifier.testTag("${tag}_plus")) {
            Icon(Icons.Filled.Add, contentDescription = "More $label", tint = textInk)
        }
    }
}
