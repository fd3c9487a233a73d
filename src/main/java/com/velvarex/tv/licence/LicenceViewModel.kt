package com.velvarex.tv.licence

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvarex.tv.data.StalkerProfile
import com.velvarex.tv.data.StbIdentity
import com.velvarex.tv.store.Storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The whole licence flow: drives the activation API, persists the signed licence, and runs the
 * heartbeat loop.
 *
 * Typed API errors drive the UX (IN_USE / INVALID_TOKEN / DEVICE_REVOKED / NO_SUBSCRIPTION /
 * OFFLINE).
 */
class LicenceViewModel(app: Application) : AndroidViewModel(app) {

    private val api = LicenceApi()
    private val storage = Storage(app)
    private val store = LicenceStore(app)

    var status by mutableStateOf(LicenceStatus.UNKNOWN)
        private set
    /// The verified licence, present once activation is granted.
    var licence by mutableStateOf<Licence?>(null)
        private set
    /// The account email signed in on this device. Null means signed out.
    var email by mutableStateOf<String?>(null)
        private set
    /// The bound MAC and where it came from.
    var mac by mutableStateOf<String?>(null)
        private set
    var macSource by mutableStateOf<String?>(null)
        private set

    /// Populated when [status] == IN_USE, for the takeover screen.
    var otherDevice by mutableStateOf<OtherDevice?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var errorCode by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var offline by mutableStateOf(false)
        private set

    /// Account profile from the API, for the Device Info screen.
    var account by mutableStateOf<AccountInfo?>(null)
        private set
    /// Set when a heartbeat brings an admin-initiated MAC change to this device:
    /// (old mac or "" when none was bound, new mac). Drives the one-shot alert.
    var macNotice by mutableStateOf<Pair<String, String>?>(null)
        private set

    /// The parental PIN best known on this device. New values are passed on through
    /// [onParentalPin].
    var parentalPin by mutableStateOf<String?>(null)
        private set
    var onParentalPin: (String) -> Unit = {}

    /// True when the licence status is ACTIVE.
    val isActive: Boolean get() = status == LicenceStatus.ACTIVE
    /// The MAC bound to this installation, or null when none has been bound yet.
    val boundMac: String? get() = mac

    private var deviceToken: String? = null
    private var beatJob: Job? = null

    // ── Public API ──────────────────────────────────────────────────────────

    /// Boot. Restore the session, re-verify the cached licence locally, then heartbeat.
    fun start() {
        // Without the modulus no licence can verify, so the flow stops at sign-out with an
        // explanatory error.
        if (LicenceConfig.PUBLIC_MODULUS_BASE64.isEmpty()) {
            error = "This build was made without a licence key, so it cannot verify licences. " +
                "Rebuild with -PlicenceModulus=<base64>."
            status = LicenceStatus.SIGNED_OUT
            return
        }
        deviceToken = store.deviceToken
        email = store.email
        mac = store.mac
        macSource = store.macSource
        // A tampered / wrong-key licence verifies to null and leaves us deactivated. Never trust
        // a merely-present blob.
        licence = Licence.verify(store.licence)

        val token = deviceToken
        if (token == null) {
            // No token but a stored email means an earlier sign-in never finished activation.
            status = if (email == null) LicenceStatus.SIGNED_OUT else LicenceStatus.NEEDS_ACTIVATION
            return
        }
        val lic = licence
        if (lic == null) { status = LicenceStatus.NEEDS_ACTIVATION; return }

        // An expired licence still starts the heartbeat, and a successful beat sets the status to
        // ACTIVE.
        status = if (lic.isExpired()) LicenceStatus.EXPIRED else LicenceStatus.ACTIVE
        startBeating(immediate = true)
        reportServices()
    }

    /// Sign in on this device and activate it in one go.
    fun signInAndActivate(email: String, password: String, onDone: (Boolean) -> Unit = {}) =
        guard(onDone) {
            val accountToken = api.login(email, password)
            // The email is kept only once login succeeds; if activation then fails, it stays set.
            this.email = email
            activate(accountToken)
        }

    private suspend fun activate(accountToken: String): Boolean {
        val app = getApplication<Application>()
        val (fingerprint, services) = withContext(Dispatchers.IO) {
            Fingerprint.resolve(app) to configuredProfiles()
        }
        commit(api.activate(
            accountToken,
            fingerprint,
            osVersion(),
            "1.11.4",
            model(),
            services,
        ))
        return true
    }

    private fun commit(r: ActivationResult) {
        store.saveActivation(
            r.deviceToken, r.licence,
            email ?: r.account.email, r.mac, r.macSource,
        )
        deviceToken = r.deviceToken
        mac = r.mac
        macSource = r.macSource
        account = r.account
        adoptPin(r.account.parentalPin)
        // Verification runs after the blob is saved; a blob that fails it leaves NEEDS_ACTIVATION
        // though the new token is already stored and beating.
        licence = Licence.verify(r.licence)
        // Activation lands on the Device Info screen; "Continue" opens the app.
        status = if (licence == null) LicenceStatus.NEEDS_ACTIVATION else LicenceStatus.DEVICE_INFO
        startBeating(immediate = true)
    }

    /// Device Info was acknowledged — open the app. (No-op for any other status.)
    fun continueToApp() {
        if (status == LicenceStatus.DEVICE_INFO) status = LicenceStatus.ACTIVE
    }

    /// Fresh account profile for the Device Info screen (best effort; reuses the retained
    /// device token). An invalid or revoked token signs the device out; other failures leave
    /// the previous snapshot in place.
    fun refreshAccount() {
        val token = deviceToken ?: return
        viewModelScope.launch {
            try { account = api.accountInfo(token); adoptPin(account?.parentalPin) }
            catch (e: LicenceApiError) {
                if (e.code == "INVALID_TOKEN" || e.code == "DEVICE_REVOKED") {
                    // Only these two codes sign the device out here; OFFLINE and others keep the
                    // old account snapshot.
                    onBeatFailure(e, false)
                }
            }
        }
    }

    /// Adopt a non-empty PIN if it differs from the current one, and pass it on.
    private fun adoptPin(pin: String?) {
        // Empty PINs are ignored and an unchanged PIN is not passed on again, so onParentalPin
        // fires only on real changes.
        if (pin.isNullOrEmpty() || pin == parentalPin) return
        parentalPin = pin
        onParentalPin(pin)
    }

    /// Manually set (or change) the account's parental PIN. Applied server-side; best effort.
    fun pushParentalPin(pin: String) {
        // The local value is set even when signed out, and onParentalPin is not called for it.
        parentalPin = pin
        val token = deviceToken ?: return
        viewModelScope.launch {
            try { api.setParentalPin(token, pin) } catch (_: LicenceApiError) {}
        }
    }

    /// Report the current set of services to the backend now. Best effort.
    fun reportServices() {
        val token = deviceToken ?: return
        viewModelScope.launch {
            val profiles = withContext(Dispatchers.IO) { configuredProfiles() }
            try { api.reportServices(token, profiles) } catch (_: LicenceApiError) {}
        }
    }

    /// The users linked to one service's MAC. Null when signed out or on an API error.
    suspend fun serviceUsers(profile: StalkerProfile): List<ServiceUser>? {
        val token = deviceToken ?: return null
        return try {
            api.serviceUsers(token, profile.portal, profile.normalisedMac)
        } catch (_: LicenceApiError) { null }
    }

    /// Look up the backend's STB identity for this MAC (null when none, signed out or on error).
    suspend fun stbIdentity(mac: String): StbIdentity? {
        val token = deviceToken ?: return null
        return try { api.stbIdentity(token, mac) } catch (_: LicenceApiError) { null }
    }

    /// Claim the STB identity for this MAC with its current details. Fire-and-forget.
    fun claimStbIdentity(mac: String, present: StbIdentity) {
        val token = deviceToken ?: return
        viewModelScope.launch {
            try { api.stbIdentity(token, mac, present, true) }
            catch (_: LicenceApiError) {}
        }
    }

    // ── Heartbeat / recovery finite-state machine ───────────────────────────

    private fun startBeating(immediate: Boolean) {
        // Cancelling first keeps a single heartbeat loop, so repeated resume() or commit() calls
        // never stack timers.
        beatJob?.cancel()
        beatJob = viewModelScope.launch {
            if (immediate) beat(initial = true)
            while (isActive) {
                // delay is cancellable, so cancelling beatJob ends the loop between beats as well
                // as during one.
                delay(60_000L)
                beat(initial = false)
            }
        }
    }

    private suspend fun beat(initial: Boolean = false) {
        val token = deviceToken ?: return
        val result = try {
            api.heartbeat(token).also {
                // The server time is persisted only on a successful beat; onOffline reads it back
                // to judge the grace window.
                withContext(Dispatchers.IO) { store.saveHeartbeat(it.serverTimeMs) }
            }
        } catch (e: LicenceApiError) {
            // Returning here skips PIN adoption, licence refresh and the status reset below, so a
            // failed beat leaves state to onBeatFailure alone.
            onBeatFailure(e, initial); return
        }
        // Every beat carries the account's current parental PIN.
        adoptPin(result.parentalPin)
        // A heartbeat may carry a refreshed licence.
        result.licence?.let { blob ->
            Licence.verify(blob)?.let { fresh ->
                licence = fresh
                store.saveLicence(blob)
                // A licence bound to a different MAC means the admin changed it: adopt it and
                // raise the one-shot notice.
                if (fresh.mac.isNotEmpty() && fresh.mac != mac) {
                    // "" rather than null keeps the notice pair non-null when no MAC was bound
                    // before.
                    val old = mac ?: ""
                    mac = fresh.mac; macSource = "admin"
                    store.saveMac(fresh.mac, "admin")
                    macNotice = old to fresh.mac
                }
            }
        }
        offline = false
        otherDevice = null
        // DEVICE_INFO is kept so a beat landing before "Continue" does not skip the Device Info
        // screen.
        if (status != LicenceStatus.DEVICE_INFO) status = LicenceStatus.ACTIVE
    }

    private suspend fun onBeatFailure(e: LicenceApiError, initial: Boolean) {
        when (e.code) {
            // Another device holds the licence: offer a takeover.
            "IN_USE" -> {
                otherDevice = LicenceApi.otherDeviceOf(e)
                status = LicenceStatus.IN_USE
            }
            // The session is no longer valid: clear it and drop to the sign-in screen.
            "INVALID_TOKEN", "DEVICE_REVOKED" -> {
                store.clear()
                deviceToken = null; licence = null
                status = LicenceStatus.SIGNED_OUT
            }
            // Offline grace decides.
            "OFFLINE" -> onOffline(initial)
            // The backend says the subscription has ended.
            "NO_SUBSCRIPTION" -> status = LicenceStatus.EXPIRED
            else -> error = e.message
        }
    }

    private suspend fun onOffline(initial: Boolean) {
        val cached = licence
        if (cached == null) {
            // Nothing cached to fall back on: only the boot check signs out.
            if (initial) status = LicenceStatus.SIGNED_OUT
            return
        }
        val granted = withContext(Dispatchers.IO) {
            withinGrace(cached, store.lastHeartbeatMs, store.lastServerTimeMs)
        }
        offline = true
        status = if (granted) {
            // Within grace, DEVICE_INFO is kept as in beat(); any other status becomes ACTIVE.
            if (status == LicenceStatus.DEVICE_INFO) status else LicenceStatus.ACTIVE
        } else {
            LicenceStatus.EXPIRED
        }
    }

    /// Kick off another device and continue here. Retry the heartbeat once the takeover lands.
    fun takeover(onDone: (Boolean) -> Unit = {}) = guard(onDone) {
        // No token means no takeover; this returns false without setting error.
        val token = deviceToken ?: return@guard false
        api.takeover(token)
        otherDevice = null
        // initial = false, so an OFFLINE result here never signs out a device with no cached
        // licence.
        beat(initial = false)
        true
    }

    /// Release the device session and stop. Best effort.
    fun release() {
        // The loop stops at once even when there is no token to release.
        beatJob?.cancel(); beatJob = null
        val token = deviceToken ?: return
        viewModelScope.launch {
            try { api.release(token) } catch (_: LicenceApiError) {}
        }
    }

    /// Re-beat now instead of waiting for the next tick.
    fun resume() {
        val token = deviceToken
        if (token == null) return
        startBeating(immediate = true)
    }

    /// Retry from an offline/expired screen.
    fun retry() = resume()

    /// Sign out: release the device session and wipe everything on this TV.
    fun signOut() {
        // release() reads deviceToken to send the release call, so it must run before the token is
        // nulled below; reversed, the backend session would never be released.
        release()
        store.clear()
        deviceToken = null; licence = null
        mac = null; macSource = null; email = null; otherDevice = null; account = null
        status = LicenceStatus.SIGNED_OUT
    }

    fun dismissMacNotice() { macNotice = null }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun guard(onDone: (Boolean) -> Unit, action: suspend () -> Boolean) {
        // A second call while one is in flight is dropped without calling onDone, so a caller
        // waiting on the callback gets nothing back.
        if (busy) return
        busy = true; error = null; errorCode = null
        viewModelScope.launch {
            val ok = try {
                action()
            } catch (e: LicenceApiError) {
                error = e.message; errorCode = e.code
                false
            } finally { busy = false }
            onDone(ok)
        }
    }

    /// The Stalker services the backend may inherit, with their last-connected time.
    private fun configuredProfiles(): List<InheritableProfile> {
        val lastConnected = storage.loadLastConnected()
        // Only Stalker profiles are reported; a profile never connected gets a null last-connected
        // time.
        return storage.loadServices().filterIsInstance<StalkerProfile>().map {
            InheritableProfile(
                it.normalisedMac,
                it.subtitle,
                it.portal,
                lastConnected[it.id],
            )
        }
    }

    private fun osVersion(): String = "Android ${Build.VERSION.RELEASE}"
    private fun model(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    override fun onCleared() {
        // The loop is cancelled before the API is disposed so no beat runs against a disposed
        // client.
        beatJob?.cancel()
        api.dispose()
        super.onCleared()
    }
}
