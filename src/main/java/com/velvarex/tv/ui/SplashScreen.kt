package com.velvarex.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvarex.tv.ui.theme.SciFiBackground
import com.velvarex.tv.ui.theme.White70
import com.velvarex.tv.ui.widgets.FlashLogo

/** Full-screen splash: the stacked logo over the backdrop, with [label] saying what is loading. */
@Composable
fun SplashScreen(label: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SciFiBackground()
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            FlashLogo(size = 30f, stacked = true)
            Spacer(Modifier.height(24.dp))
            Text(label, color = White70, fontSize = 14.sp, letterSpacing = 1.sp)
        }
    }
}
