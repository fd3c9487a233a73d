package com.velvarex.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvarex.tv.LocalLicence
import com.velvarex.tv.player.ExternalPlayer
import com.velvarex.tv.state.AppViewModel
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.White38
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.widgets.ConnectButton
import com.velvarex.tv.ui.widgets.FocusableCard
import com.velvarex.tv.ui.widgets.GlassField
import com.velvarex.tv.ui.widgets.NeonChip
import com.velvarex.tv.ui.widgets.SectionHeader

/** Settings: every AppViewModel setting with its control, then the device and account info. */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val players = remember { ExternalPlayer.installedPlayers(context) }
    val licence = LocalLicence.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 48.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader(Icons.Rounded.Settings, "Settings")
        ChoiceRow("Player") {
            NeonChip("Built-in", vm.playerPref != PLAYER_EXTERNAL, { vm.selectPlayer("auto") })
            NeonChip("External", vm.playerPref == PLAYER_EXTERNAL, { vm.selectPlayer(PLAYER_EXTERNAL) })
        }
        if (vm.playerPref == PLAYER_EXTERNAL) ChoiceRow("External player") {
            NeonChip("Ask each time", vm.externalPlayerPkg == null, { vm.selectExternalPlayer(null) })
            players.forEach { NeonChip(it.label, vm.externalPlayerPkg == it.pkg, { vm.selectExternalPlayer(it.pkg) }) }
        }
        Toggle("Home live preview", vm.homePreviewEnabled, vm::setHomePreview)
        Toggle("Readable category chips", vm.readableChipsEnabled, vm::setReadableChips)
        Toggle("Classic movie and series flow", vm.classicUi, vm::setClassicFlow)
        ChoiceRow("Live channels") {
            NeonChip("List", vm.channelsAsList, { vm.setChannelListMode(true) })
            NeonChip("Grid", !vm.channelsAsList, { vm.setChannelListMode(false) })
        }
        Toggle("Live preview in the player window", vm.previewInWindow, vm::setPreviewWindow)
        Toggle("Lock adult categories", vm.adultLock, vm::chooseAdultLock)
        PinChange(vm)
        if (licence != null) {
            RefreshAccountOnOpen(licence)
            SectionHeader(Icons.Rounded.Devices, "Device and account")
            DeviceInfoPanel(licence)
        }
    }
}

@Composable
private fun ChoiceRow(label: String, choices: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(220.dp))
        choices()
    }
}

/** A focusable row; a click flips [on]. */
@Composable
private fun Toggle(label: String, on: Boolean, set: (Boolean) -> Unit) {
    FocusableCard({ set(!on) }, Modifier.widthIn(max = 640.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(if (on) "ON" else "OFF", color = if (on) Neon else White38, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/** Changes the parental PIN once the current one is given; the new PIN goes to the account too. */
@Composable
private fun PinChange(vm: AppViewModel) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    Column(Modifier.widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GlassField("Current parental PIN", current, { current = it }, password = true)
        GlassField("New parental PIN (4 digits)", next, { next = it }, password = true)
        val valid = next.length == 4 && next.all { it.isDigit() }
        ConnectButton("CHANGE PIN", false, enabled = valid && current.isNotEmpty()) {
            note = if (vm.checkPin(current)) {
                vm.chooseAdultPin(next); current = ""; next = ""
                "Parental PIN changed."
            } else "The current PIN is wrong."
        }
        note?.let { Text(it, color = White54, fontSize = 13.sp) }
    }
}
