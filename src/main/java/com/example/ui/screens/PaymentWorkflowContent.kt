/*
 * Provides ready-made composable lambdas for a payment screen: a card-reader prompt, a dollar-sign
 * prefix, Cancel and Apply labels, a close icon and a custom gratuity title. Each is stored as a
 * val in a singleton object, so every lambda is built once and callers pass it straight into slot
 * parameters. None of them holds state or takes inputs. Colors come from shared theme values, so
 * changing those values restyles these pieces together.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.borderLinen
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted

object PaymentWorkflowContent {
  // Card reader prompt: contactless and chip icons above the instructions.
  val cardReaderPrompt: @Composable (() -> Unit) = {
      Column(
        modifier = Modifier.padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Both badges use this same 40dp circle. clip comes before background so the white fill
          // is cut to the circle, and the 24dp icon leaves 8dp of margin on each side.
          Box(
            modifier = Modifier
              .size(40.dp)
              .clip(CircleShape)
              .background(surfaceWhite)
              .border(width = 1.dp, color = borderLinen, shape = CircleShape),
            contentAlignment = Alignment.Center
          ) {
            // With a null contentDescription, accessibility services skip the icon, so the meaning
            // rests on the text below.
            Icon(imageVector = Icons.Default.Contactless, contentDescription = null,
                modifier = Modifier.size(24.dp), tint = textInk, )
          }

          // This badge matches the first one modifier for modifier, so change both together to
          // keep them identical.
          Box(
            modifier = Modifier
              .size(40.dp)
              .clip(CircleShape)
              .background(surfaceWhite)
              .border(width = 1.dp, color = borderLinen, shape = CircleShape),
            contentAlignment = Alignment.Center
          ) {
            Icon(imageVector = Icons.Default.CreditCard, contentDescription = null,
                modifier = Modifier.size(24.dp), tint = textInk, )
          }
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(text = "Tap the guest's card on the reader.", color = textInk,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge)

        Spacer(modifier = Modifier.height(2.dp))

        // fontSize overrides the size from labelSmall, while the rest of that style still applies.
        Text(text =
            "NFC Contactless · EMV Chip · Hardware encrypted on capture", color = textMuted,
            fontSize = 11.sp,
            style = MaterialTheme.typography.labelSmall)
      }
  }

  /**
   * The dollar sign is escaped so Kotlin reads it as a literal character rather than the start of
   * a string template.
   */
  val dollarPrefix: @Composable (() -> Unit) = {
      Text(text = "\$")
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so this lambda can be
   * passed directly as a button's content.
   */
  val cancelLabel: @Composable (RowScope.() -> Unit) = {
      Text(text = "Cancel", color = textInk)
  }

  /**
   * No color is set, so the label takes the content color of its enclosing button, while Cancel
   * forces textInk.
   */
  val applyLabel: @Composable (RowScope.() -> Unit) = {
      Text(text = "Apply", fontWeight = FontWeight.Bold)
  }

  /**
   * Unlike the prompt icons, this one has a description, so screen readers announce the close
   * action.
   */
  val closeIcon: @Composable (() -> Unit) = {
      Icon(imageVector = Icons.Default.Close, contentDescription = "Close", modifier =
          Modifier.size(20.dp), tint = textInk)
  }

  /**
   * Only the weight is set, so size and color come from the text style of the slot it is placed
   * in.
   */
  val customGratuityTitle: @Composable (() -> Unit) = {
      Text(text = "Custom Gratuity", fontWeight = FontWeight.Bold)
  }
}
