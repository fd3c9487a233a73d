/*
 * Shows the licence screens and picks one from the view model's status, falling back to the
 * sign-in form for any other status. Each screen sits inside Shell, which gives the icon, title
 * and subtitle header, and calls the view model for what the user does: sign in, continue, take
 * over, retry or sign out. The device panel prefers values from the fetched account and falls back
 * to the view model's own fields, then a dash. Small helpers turn status codes, platform codes and
 * epoch-millisecond timestamps into display text.
 */
package com.velvarex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvarex.tv.licence.AccountInfo
import com.velvarex.tv.licence.Licence
import com.velvarex.tv.licence.LicenceKind
import com.velvarex.tv.licence.LicenceStatus
import com.velvarex.tv.licence.LicenceViewModel
import com.velvarex.tv.ui.theme.SciFiBackground
import com.velvarex.tv.ui.theme.Danger
import com.velvarex.tv.ui.theme.Flash
import com.velvarex.tv.ui.theme.GlassHi
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.White24
import com.velvarex.tv.ui.theme.White38
import com.velvarex.tv.ui.theme.White54
import com.velvarex.tv.ui.theme.White70
import com.velvarex.tv.ui.widgets.ConnectButton
import com.velvarex.tv.ui.widgets.FlashLogo
import com.velvarex.tv.ui.widgets.GlassField
import com.velvarex.tv.ui.widgets.GlassPanel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The licence gate: picks the screen for the current licence status. */
@Composable
fun LicenceGate(vm: LicenceViewModel) {
    // The background is drawn first so that the chosen screen sits on top of it in the Box.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SciFiBackground()
        // Only three statuses have their own screen, so every other value, including any added
        // later, lands on the sign-in form.
        when (vm.status) {
            LicenceStatus.IN_USE      -> InUseScreen(vm)
            LicenceStatus.EXPIRED     -> ExpiredScreen(vm)
            LicenceStatus.DEVICE_INFO -> DeviceInfoScreen(vm)
            // Sign in & activate: email + password → the device activates itself.
            else                      -> SignInScreen(vm)
        }
    }
}

// === Activation =============================================================

const val ACCOUNT_SITE_URL = "account-portal.example/activation"

@Composable
private fun SignInScreen(vm: LicenceViewModel) {
    // remember has no key, so the field takes vm.email only on first composition, and later
    // changes to vm.email do not overwrite what the user typed.
    var email by remember { mutableStateOf(vm.email ?: "") }
    var password by remember { mutableStateOf("") }
    Shell(
        title = "SIGN IN",
        subtitle = "Sign in with your Flash STB account to activate this device.",
        icon = null,
    ) {
        GlassField("Email (username)", email, { email = it }, "you@example.com")
        Spacer(Modifier.height(13.dp))
        GlassField("Password", password, { password = it }, "")
        Spacer(Modifier.height(18.dp))
        // The error box and its spacer appear only while the view model holds an error, so the
        // layout shifts down when one arrives.
        vm.error?.let { ErrorBox(it); Spacer(Modifier.height(14.dp)) }
        // The button stays disabled until both fields hold a non-blank value. Only the email is
        // trimmed and lowercased before it is sent, so the password goes through exactly as typed.
        ConnectButton(
            "SIGN IN AND ACTIVATE", vm.busy,
            enabled = email.isNotBlank() && password.isNotBlank(),
        ) { vm.signInAndActivate(email.trim().lowercase(), password) }
        Spacer(Modifier.height(18.dp))
        // The footer text includes ACCOUNT_SITE_URL, so changing that constant also changes the
        // text here.
        GlassPanel(Modifier.fillMaxWidth(), corner = 14.dp, padding = 14.dp) {
            Text(
                "No account yet? Create one and choose a plan at $ACCOUNT_SITE_URL.",
                color = White70, fontSize = 12.5.sp, lineHeight = 18.sp,
            )
        }
    }
}

// === Read-only device screen (shown once the device is activated) ===========

@Composable
private fun DeviceInfoScreen(vm: LicenceViewModel) {
    Shell(
        title = "DEVICE ACTIVATED",
        subtitle = "This device is now registered to your account. Take a note of " +
                "your MAC address before you continue.",
        icon = { Icon(Icons.Rounded.Devices, null, Modifier.size(40.dp), Neon) },
    ) {
        DeviceInfoPanel(vm)
        Spacer(Modifier.height(18.dp))
        // The busy flag is a fixed false, so this button never shows a busy state.
        ConnectButton("CONTINUE", false) { vm.continueToApp() }
    }
}

/** Read-only account and device info. */
@Composable
fun DeviceInfoPanel(vm: LicenceViewModel) {
    // Everything below is read-only and taken from the account snapshot if present. Each value
    // falls back to the view model's own field, or to a dash, when the account has not loaded.
    val account = vm.account
    val mac = account?.mac ?: vm.mac ?: "—"
    // With no account the list is empty, so thisDevice and activeDevice are null and the device
    // list below is skipped.
    val devices = account?.devices.orEmpty()
    // find returns the first match, so if several entries carry the flag only the first is used.
    val thisDevice = devices.find { it.thisDevice }
    val activeDevice = devices.find { it.active }
    // The count comes from the account's deviceCount, not from the size of the devices list, so
    // the two can differ.
    val count = account?.deviceCount ?: 0

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GlassPanel(Modifier.fillMaxWidth(), corner = 14.dp, padding = 16.dp) {
            Column {
                Text("YOUR MAC ADDRESS", color = Flash, fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))
                Text(mac, color = Color.White, fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Your MAC address is your unique IPTV application identifier. " +
                            "Please provide this MAC address to your IPTV service provider " +
                            "when requesting activation of your IPTV service. It is set " +
                            "automatically on every device you sign in on and cannot be edited.",
                    color = White70, fontSize = 12.5.sp, lineHeight = 18.sp,
                )
            }
        }

        GlassPanel(Modifier.fillMaxWidth(), corner = 14.dp, padding = 16.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                KeyValue("Account", account?.email ?: vm.email ?: "—")
                // With no entry for this device the type is shown as the androidtv label by
                // default.
                KeyValue("Device type", platformLabel(thisDevice?.platform ?: "androidtv"))
                thisDevice?.model?.let { KeyValue("Device", it) }
                // A missing entry for this device still reads as "Registered". Otherwise the
                // entry's active flag picks between the watching and idle wording.
                KeyValue(
                    "Device status",
                    when {
                        thisDevice == null -> "Registered"
                        thisDevice.active  -> "Active — watching now"
                        else               -> "Registered · idle"
                    },
                )
                KeyValue("Licence", licenceLabel(account, vm.licence))
                // A pending account has not started yet, so the date is labelled as a start date
                // and not an expiry.
                KeyValue(
                    if (account?.status == "pending") "Starts" else "Expires",
                    expiryLabel(account, vm.licence),
                )
                // The account is non-null whenever maxDevices is above zero, so the !! cannot
                // fail. For example, count 2, maxDevices 3 and an active androidtv device give "2
                // of 3 · active: Android TV".
                KeyValue(
                    "Activated devices",
                    "$count" +
                            (if ((account?.maxDevices ?: 0) > 0) " of ${account!!.maxDevices}" else "") +
                            (activeDevice?.let { " · active: ${platformLabel(it.platform)}" } ?: ""),
                )
            }
        }

        // One active device, shared period — the licensing rules, stated plainly.
        Row(
            Modifier.fillMaxWidth()
                .background(Neon.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                .border(1.dp, Neon.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(Icons.Rounded.Devices, null, Modifier.size(18.dp), Neon)
            Spacer(Modifier.width(8.dp))
            Text(
                "You can activate multiple devices under your account, but your licence " +
                        "allows only one device to be active at a time. All devices share the " +
                        "same licence period: adding a device never extends it, and they all " +
                        "stop together when it ends.",
                color = White70, fontSize = 12.5.sp, lineHeight = 18.sp,
            )
        }

        // The registered devices, listed when there is more than one.
        if (devices.size > 1) {
            // The size check counts revoked entries too, while the rows below skip them, so fewer
            // than two rows can appear.
            GlassPanel(Modifier.fillMaxWidth(), corner = 14.dp, padding = 14.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("REGISTERED DEVICES", color = Color.White, fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
                    devices.filter { !it.revoked }.forEach { d ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                if (d.active) Icons.Rounded.PlayCircle else Icons.Rounded.RadioButtonUnchecked,
                                null, Modifier.size(14.dp),
                                if (d.active) Flash else White38,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                platformLabel(d.platform) +
                                        (d.model?.let { " · $it" } ?: "") +
                                        (if (d.thisDevice) "  (this device)" else ""),
                                modifier = Modifier.weight(1f), color = Color.White, fontSize = 12.5.sp,
                            )
                            // Active devices just say "active". Others show the first-seen date
                            // and how long ago they were last seen, with a missing last-seen time
                            // passed as zero.
                            Text(
                                if (d.active) "active" else
                                    "activated ${fmtDate(d.firstSeenMs)} · last ${ago(d.lastSeenMs ?: 0L)}",
                                color = White38, fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyValue(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 150dp label width lines up the values of every KeyValue row in a column.
        Text(label, color = White54, fontSize = 12.5.sp, modifier = Modifier.width(150.dp))
        Text(value, color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The account's status string is checked first. Only when it is null or not one of these five does
 * the licence kind decide, and a missing kind gives a dash.
 */
private fun licenceLabel(a: AccountInfo?, l: Licence?): String = when {
    // A pending account with pendingDays 30 reads "30 days, starting now". With zero or fewer days
    // it reads as a free trial instead.
    a?.status == "pending"   -> if (a.pendingDays > 0) "${a.pendingDays} days, starting now" else "Free trial, starting now"
    a?.status == "active"    -> "Active"
    a?.status == "trial"     -> "Free trial"
    a?.status == "cancelled" -> "Cancelled — runs to expiry"
    a?.status == "expired"   -> "Ended"
    else                     -> when (l?.kind) {
        LicenceKind.TRIAL -> "Free trial"; LicenceKind.ACTIVE -> "Active"
        LicenceKind.EXPIRED -> "Ended"; else -> "—"
    }
}

private fun expiryLabel(a: AccountInfo?, l: Licence?): String {
    // The account's expiry wins over the licence's. When both are null the elvis returns early
    // with the first-activation wording.
    val ms = a?.expiresAtMs ?: l?.expiresAtMs
        ?: return "on this first activation"
    // Integer division truncates, so 36 hours left gives 1 day and anything under 24 hours gives
    // 0. The suffix is dropped at zero or below, which includes expiry dates already past.
    val days = ((ms - System.currentTimeMillis()) / 86_400_000L).toInt()
    return fmtDate(ms) + if (days > 0) " ($days days left)" else ""
}

// === Labels and the in-use / expired screens =================================

/** A platform code as a person reads it. */
fun platformLabel(p: String?): String = when (p) {
    "androidtv" -> "Android TV"
    "firetv"    -> "Fire TV"
    "android"   -> "Android phone / tablet"
    "ios"       -> "iPhone / iPad"
    "windows"   -> "Windows PC"
    "tizen"     -> "Samsung TV"
    "webos"     -> "LG TV"
    // A null or empty code shows a dash, and any code not listed is shown unchanged.
    null, ""    -> "—"
    else        -> p
}

private fun fmtDate(ms: Long?): String {
    if (ms == null) return "—"
    // A new formatter is built on each call. Locale.US keeps month abbreviations in English
    // whatever the device language, and the date uses the device's default time zone.
    return SimpleDateFormat("d MMM yyyy", Locale.US).format(Date(ms))
}

@Composable
private fun InUseScreen(vm: LicenceViewModel) {
    // Without details of the other device the subtitle falls back to generic wording.
    val other = vm.otherDevice
    Shell(
        title = "ALREADY IN USE",
        subtitle = if (other != null)
            "Flash STB is running on your ${other.label}, last seen ${ago(other.lastSeenMs)}. " +
                    "Your licence allows one device to be active at a time."
        else
            "Flash STB is running on another device. Your licence allows one device to be active at a time.",
        icon = { Icon(Icons.Rounded.Devices, null, Modifier.size(40.dp), Flash) },
    ) {
        // Taking over hands the single active slot to this device. The note below tells the user
        // the other device stops.
        ConnectButton("USE HERE INSTEAD", vm.busy) { vm.takeover() }
        Spacer(Modifier.height(10.dp))
        Text("The other device will stop within a minute.",
            color = White38, fontSize = 12.sp,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun ExpiredScreen(vm: LicenceViewModel) {
    val isTrial = vm.licence?.kind == LicenceKind.TRIAL
    // Being offline takes priority over the licence kind, so an offline device with a trial still
    // gets the server wording.
    val title = if (vm.offline) "CANNOT REACH THE SERVER" else "LICENCE ENDED"
    val subtitle = when {
        vm.offline ->
            "Flash STB has been offline too long to confirm your licence. " +
                    "Reconnect this device to the internet and it will resume."
        // isTrial comes only from the licence kind, not from the account status.
        isTrial ->
            "Your 7-day trial has ended. Subscribe at account-portal.example to carry on — " +
                    "your settings and services are kept."
        else ->
            "Your licence has ended on every device on this account. " +
                    "Renew at account-portal.example to carry on watching."
    }
    Shell(title = title, subtitle = subtitle, icon = { Icon(Icons.Rounded.Lock, null, Modifier.size(40.dp), Danger) }) {
        // Retry and sign-out are the only ways out of this screen. Both depend on the view model
        // changing its status.
        ConnectButton("TRY AGAIN", vm.busy) { vm.retry() }
        Spacer(Modifier.height(12.dp))
        // Signs out so a different account can sign in.
        LinkText("Sign in with a different account") { vm.signOut() }
    }
}

// === Shared shell =============================================================

/** Centred, large-type wrapper used by the licence screens. */
@Composable
private fun Shell(
    title: String,
    subtitle: String,
    icon: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The outer padding and the 560dp cap keep content centred and narrow on wide TV screens. The
    // vertical scroll keeps long content reachable on short ones.
    Box(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp),
        contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Screens that pass no icon get the logo instead.
            if (icon != null) icon() else FlashLogo(size = 34f)
            Spacer(Modifier.height(22.dp))
            Text(title, color = Color.White, fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
            Spacer(Modifier.height(10.dp))
            Text(subtitle, color = White70, fontSize = 13.sp,
                textAlign = TextAlign.Center, lineHeight = 19.sp)
            Spacer(Modifier.height(26.dp))
            // The header is centred, but the content column is full width and start-aligned so
            // fields and panels line up on the left.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
    }
}

/** The MAC address, read-only — the identifier the IPTV provider needs. */
@Composable
fun LockedMacField(mac: String) {
    // Display only, with no input or click handling. The lock and router icons mark the value as
    // fixed.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(GlassHi.copy(alpha = 0.35f), shape)
            .border(1.dp, White24.copy(alpha = 0.4f), shape)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Router, null, Modifier.size(20.dp), White38)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("MAC ADDRESS · SET BY YOUR ACCOUNT", color = White38,
                fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
            Spacer(Modifier.height(4.dp))
            Text(mac, color = Color.White, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
            Spacer(Modifier.height(3.dp))
            Text("Give this MAC to your IPTV provider. It cannot be changed here.",
                color = White38, fontSize = 11.sp)
        }
        Icon(Icons.Rounded.Lock, null, Modifier.size(18.dp), White24)
    }
}

@Composable
private fun LinkText(label: String, onClick: () -> Unit) {
    // Focus is kept locally, so on a TV remote the link turns white and bold when selected.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable so it sees the focus target that clickable adds. The
    // padding comes after it, so the clickable area includes the 6dp margin.
    Text(
        text = label,
        color = if (focused) Color.White else Neon,
        fontSize = 13.sp,
        fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(6.dp),
    )
}

@Composable
private fun ErrorBox(message: String, error: Boolean = true) {
    // error defaults to true, giving the danger tone. Passing false switches to the Flash tone for
    // non-error notices.
    val tone = if (error) Danger else Flash
    Row(
        Modifier.fillMaxWidth()
            .background(tone.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .border(1.dp, tone.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(20.dp), tone)
        Spacer(Modifier.width(8.dp))
        Text(message, color = tone, fontSize = 13.sp)
    }
}

/** Relative time such as "5 minutes ago". */
fun ago(ms: Long): String {
    // Elapsed whole minutes, truncated. Timestamps in the future give a negative count and so read
    // as "just now".
    val mins = (System.currentTimeMillis() - ms) / 60_000
    return when {
        // Under two minutes avoids wording like "1 minutes ago".
        mins < 2  -> "just now"
        mins < 60 -> "$mins minutes ago"
        // 90 minutes gives 90 / 60 = 1, so "1 hours ago". Anything from 24 hours up is counted in
        // whole days, so 3000 minutes gives "2 days ago".
        mins < 24 * 60 -> "${mins / 60} hours ago"
        else -> "${mins / (24 * 60)} days ago"
    }
}

/** Refreshes the account once when the screen that calls this is opened. */
@Composable
fun RefreshAccountOnOpen(vm: LicenceViewModel) {
    // The Unit key means the refresh runs once each time the caller enters composition, not on
    // recomposition. Leaving and reopening the screen runs it again.
    LaunchedEffect(Unit) { vm.refreshAccount() }
}
