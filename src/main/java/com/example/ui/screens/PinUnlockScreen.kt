/*
 * Draws a PIN lock screen for a handheld terminal from one PelteroUiState snapshot, holding no
 * state of its own beyond per-key interaction sources and per-dot colour animations. Key presses
 * never change the PIN here: each keypad button forwards to onDigitClick, onClearClick or
 * onBackspaceClick, and the dots reflect whatever pinInput the next state carries. The flags
 * isLockedOut, isAuthenticating and isPinError drive the dot colours, whether the keypad is
 * enabled, the unlock button's label and colours, and the error text. The unpair link is drawn
 * only while the state reports the terminal as paired.
 */
package com.example.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.BrandLogoBadge
import com.example.ui.components.DineviquePrimaryButton
import com.example.ui.components.DineviqueTopBar
import com.example.ui.theme.amberBrand
import com.example.ui.theme.borderLinen
import com.example.ui.theme.canvasIvory
import com.example.ui.theme.darkSlate
import com.example.ui.theme.statusAlert
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted
import com.example.viewmodel.PelteroUiState

/**
 * The screen is stateless and works only from the state passed in and the callbacks.
 * onUnpairOrConfigure defaults to a no-op, so a caller that leaves it out still gets a visible
 * unpair link when isPaired is true, but tapping it does nothing.
 */
@Composable
fun PinUnlockScreen(
    state: PelteroUiState,
    onDigitClick: (String) -> Unit,
    onClearClick: () -> Unit,
    onBackspaceClick: () -> Unit,
    onUnlockClick: () -> Unit,
    onToggleConnection: () -> Unit,
    onUnpairOrConfigure: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The top bar title keeps venueName and locationName only when they are non-blank and joins
    // them with " · ". For example, venue "Harbor" with a blank location gives "Harbor". When both
    // are blank or null the list is empty, the joined string is empty, and the title falls back to
    // "HANDHELD POS".
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DineviqueTopBar(
                title = listOfNotNull(state.venueName.takeIf { !it.isNullOrBlank() }, state.locationName.takeIf { !it.isNullOrBlank() }).joinToString(" · ").ifBlank { "HANDHELD POS" },
                icon = Icons.Filled.Devices,
                connectionStatus = state.connectionStatus
            )
        },
        containerColor = canvasIvory
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Top Section (Logo & Venue Info)
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Sophisticated Logo Badge
                BrandLogoBadge()

                Spacer(modifier = Modifier.height(12.dp))

                // This heading is a fixed string and does not depend on the state.
                Text(
                    text = "Peltero Handheld",
                    style = MaterialTheme.typography.titleLarge,
                    color = textInk,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(modifier = Modifier.height(2.dp))
                // The subtitle is built in two parts: a location line, then an optional endpoint
                // label.
                Text(
                    text = buildString {
                        // The assigned station of the active staff member is used only when
                        // locationName is blank. If there is no active staff member or no station,
                        // the text is "LAN Terminal". Example: blank location and no staff gives
                        // "LAN Terminal".
                        append(state.locationName.ifBlank { state.activeStaff?.assignedStation ?: "LAN Terminal" })
                        // The separator is added only together with a non-blank endpoint label, so
                        // the subtitle never ends in a dangling " · ".
                        if (state.masterEndpointLabel.isNotBlank()) {
                            append(" · ")
                            append(state.masterEndpointLabel)
                        }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = textMuted
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Role Badge
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(darkSlate)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The icon is decorative, so contentDescription is null and screen readers
                    // skip it.
                    Icon(
                        imageVector = Icons.Filled.Badge,
                        contentDescription = null,
                        tint = canvasIvory,
                        modifier = Modifier.size(15.dp)
                    )
                    // The role shows "SERVER" both when no staff member is active and when the
                    // active staff member's role is null.
                    Text(
                        text = "ROLE: ${state.activeStaff?.role ?: "SERVER"}",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = canvasIvory,
                        letterSpacing = 1.sp
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                // PIN Display Dots Card
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .border(1.dp, borderLinen, RoundedCornerShape(12.dp))
                        .testTag("pin_display_card"),
                    shape = RoundedCornerShape(12.dp),
                    color = surfaceWhite,
                    shadowElevation = 1.dp
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // This caption is fixed text and does not follow the role shown in the
                        // badge above.
                        Text(
                            text = "SERVER ID",
                            style = MaterialTheme.typography.labelSmall,
                            color = textMuted,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.2.sp
                        )

                        Spacer(modifier = Modifier.height(10.dp))

                        // Pin Dots - dynamic length
                        val displayLength = if (state.pinInput.length > 4) state.pinInput.length.coerceAtMost(6) else 4
                        // displayLength draws at least four dots and then grows with the typed
                        // length, capped at six. Example: 2 digits give 4 dots with 2 filled, 5
                        // digits give 5 filled dots, and 8 digits give 6 dots, all filled. Digits
                        // beyond six are still in pinInput but get no extra dot.
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A dot is filled when its index is below the typed length. With three
                            // digits, indices 0 to 2 are filled and index 3 is empty.
                            repeat(displayLength) { index ->
                                val isFilled = index < state.pinInput.length
                                // Lockout is checked before the filled state, so during lockout
                                // every dot, typed or not, gets the same faint alert fill.
                                // animateColorAsState fades between colours instead of switching
                                // at once. Each slot keeps its own animation by call position, so
                                // when the count changes, dots are added or removed at the end.
                                val dotColor by animateColorAsState(
                                    targetValue = when {
                                        state.isLockedOut -> statusAlert.copy(alpha = 0.25f)
                                        isFilled -> amberBrand
                                        else -> Color.Transparent
                                    },
                                    label = "dot_color"
                                )
                                // Either an error or a lockout turns every border alert-coloured,
                                // including empty slots. Otherwise a filled dot has an amber
                                // border and an empty one has a linen border.
                                val dotBorderColor by animateColorAsState(
                                    targetValue = when {
                                        state.isPinError || state.isLockedOut -> statusAlert
                                        isFilled -> amberBrand
                                        else -> borderLinen
                                    },
                                    label = "dot_border"
                                )

                                // Clipping to a circle before drawing the background keeps the
                                // fill round. The per-index test tag lets tests check each dot on
                                // its own.
                                Box(
                                    modifier = Modifier
                                        .size(16.dp)
                                        .clip(CircleShape)
                                        .background(dotColor)
                                        .border(2.dp, dotBorderColor, CircleShape)
                                        .testTag("pin_dot_$index")
                                )
                            }
                        }

                        // Error message if invalid
                        if (state.isPinError || state.isLockedOut || state.pinErrorMessage != null) {
                            // The error block appears when any one of three conditions holds. It
                            // can therefore show with isPinError false if the state carries a
                            // pinErrorMessage.
                            Spacer(modifier = Modifier.height(10.dp))
                            // An explicit pinErrorMessage always takes priority. Without one,
                            // lockout shows the shared LOCKOUT_ERROR_MESSAGE constant and any
                            // other error shows "Invalid PIN". Example: isPinError true with a
                            // null message gives "Invalid PIN".
                            Text(
                                text = state.pinErrorMessage ?: if (state.isLockedOut) PelteroUiState.LOCKOUT_ERROR_MESSAGE else "Invalid PIN",
                                style = MaterialTheme.typography.labelSmall,
                                color = statusAlert,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.testTag("pin_error_text")
                            )
                        }
                    }
                }
            }

            // Bottom Section (Numeric Keypad Grid & Actions)
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The keypad column spaces its four rows evenly by 10dp.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each key string is both the button label and the value dispatched on tap.
                    // Only "CLEAR" and "DEL" have special meaning; every other entry goes to
                    // onDigitClick as-is.
                    val rows = listOf(
                        listOf("1", "2", "3"),
                        listOf("4", "5", "6"),
                        listOf("7", "8", "9"),
                        listOf("CLEAR", "0", "DEL")
                    )

                    // Each row gives its keys weight(1f), so every row splits the full width into
                    // three equal buttons.
                    rows.forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The interaction source is remembered by call position inside the
                            // loops. Each button keeps its own ripple state across recompositions
                            // as long as the grid layout stays fixed.
                            row.forEach { key ->
                                val interactionSource = remember { MutableInteractionSource() }
                                // clip comes before background and clickable, so both the fill and
                                // the ripple stay inside the rounded corners. During lockout the
                                // background is dimmed and clickable is disabled, so taps produce
                                // neither a ripple nor a callback.
                                val buttonModifier = Modifier
                                    .weight(1f)
                                    .height(56.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (state.isLockedOut) borderLinen.copy(alpha = 0.4f) else surfaceWhite)
                                    .border(1.dp, borderLinen, RoundedCornerShape(12.dp))
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = ripple(),
                                        enabled = !state.isLockedOut
                                    ) {
                                        // The tap handler uses the same key strings as the label
                                        // switch below. Renaming a key in rows changes both what
                                        // it shows and what it dispatches.
                                        when (key) {
                                            "CLEAR" -> onClearClick()
                                            "DEL" -> onBackspaceClick()
                                            else -> onDigitClick(key)
                                        }
                                    }
                                    .testTag("keypad_btn_$key")

                                // The Box centres the key's label or icon inside the clickable
                                // area.
                                Box(
                                    modifier = buttonModifier,
                                    contentAlignment = Alignment.Center
                                ) {
                                    // CLEAR shows a muted text label, DEL shows an icon, and
                                    // digits show large text.
                                    when (key) {
                                        "CLEAR" -> {
                                            Text(
                                                text = "CLEAR",
                                                style = MaterialTheme.typography.labelMedium,
                                                color = textMuted,
                                                fontWeight = FontWeight.Bold,
                                                letterSpacing = 1.sp
                                            )
                                        }
                                        "DEL" -> {
                                            // Unlike the decorative icons, this one has a content
                                            // description, because the icon is the key's only
                                            // label.
                                            Icon(
                                                imageVector = Icons.AutoMirrored.Filled.Backspace,
                                                contentDescription = "Backspace",
                                                tint = textInk,
                                                modifier = Modifier.size(24.dp)
                                            )
                                        }
                                        else -> {
                                            Text(
                                                text = key,
                                                style = MaterialTheme.typography.titleLarge,
                                                color = textInk,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Handshake note
                Row(
                    modifier = Modifier.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The lock icon is decorative and has no content description.
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        tint = textMuted,
                        modifier = Modifier.size(16.dp)
                    )
                    // The text is fixed. Nothing in this screen encrypts, times, or ends a
                    // session.
                    Text(
                        text = "Encrypted local handshake · Session timeout 60s",
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted
                    )
                }

                // Action Buttons
                val labelText = when {
                    // Lockout is checked before authentication, so a state with both flags set
                    // reads "Locked".
                    state.isLockedOut -> "Locked"
                    state.isAuthenticating -> "Authenticating"
                    else -> "Unlock"
                }

                // The button is disabled while locked out or authenticating, so onUnlockClick can
                // only fire in the "Unlock" state. The screen does not check PIN length before
                // calling it. Icon and colours follow the same priority as the label: faint alert
                // with alert text when locked, success colour with white text while
                // authenticating, and amber with ink otherwise.
                DineviquePrimaryButton(
                    text = labelText,
                    onClick = onUnlockClick,
                    icon = if (state.isLockedOut) Icons.Filled.Lock else if (state.isAuthenticating) Icons.Filled.Sync else Icons.Filled.LockOpen,
                    enabled = !state.isLockedOut && !state.isAuthenticating,
                    containerColor = if (state.isLockedOut) statusAlert.copy(alpha = 0.25f) else if (state.isAuthenticating) statusSuccess else amberBrand,
                    contentColor = if (state.isLockedOut) statusAlert else if (state.isAuthenticating) Color.White else textInk,
                    testTag = "unlock_submit_button"
                )

                // The unpair link is drawn only while isPaired is true. Unlike the keypad and the
                // unlock button, it stays clickable during lockout and authentication.
                if (state.isPaired) {
                    TextButton(
                        onClick = onUnpairOrConfigure
                    ) {
                        // The test tag sits on the Text inside the button, not on the TextButton
                        // itself.
                        Text(
                            text = "Unpair & Reconfigure Terminal",
                            style = MaterialTheme.typography.labelMedium,
                            color = statusAlert,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("unpair_terminal_link_pin")
                        )
                    }
                }
            }
        }
    }
}
