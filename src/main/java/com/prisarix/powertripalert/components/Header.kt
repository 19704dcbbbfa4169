/*
 * Draws a fixed, centered header: a logo image above two title lines, with no parameters and no
 * state. Negative offsets lift the whole block and pull the titles up onto the logo.
 */
package com.prisarix.powertripalert.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prisarix.powertripalert.R

@Composable
fun Header() {
    // The offset moves only where the block is drawn, not its measured size, so the parent still
    // reserves the full height and a 20dp gap remains below.
    Column(
        modifier = Modifier.offset(y = (-20).dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo is a fixed 240dp square, and accessibility services read its content
        // description aloud.
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = "Northwind Logo",
            modifier = Modifier.size(240.dp)
        )
        // Shifted 30dp up, the titles overlap the logo's bottom edge by 30dp and sit 50dp above
        // their laid-out place.
        Column(
            modifier = Modifier.offset(y = (-30).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            androidx.compose.material3.Text(
                text = "Northwind Power Outage",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 24.sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center
            )
            // The 2dp top padding is the only gap between the two title lines.
            androidx.compose.material3.Text(
                text = "Power Trip Alert System",
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 24.sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center
            )
        }
    }
}
