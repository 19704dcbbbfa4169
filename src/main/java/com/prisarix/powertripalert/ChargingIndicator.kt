/*
 * Draws a large check icon that shows the charging state.
 */
package com.prisarix.powertripalert

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ChargingIndicator(
    isCharging: Boolean,
    modifier: Modifier = Modifier
) {
    // Green while charging and red otherwise; both states use the same check icon, so only the
    // tint differs.
    val color = if (isCharging) Color.Green else Color.Red

    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = "Charging Status",
        modifier = modifier.size(200.dp),
        tint = color
    )
}
