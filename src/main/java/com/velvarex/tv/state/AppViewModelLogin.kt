/*
 * Carries out one login attempt from start to finish. It settles which profile to use, builds that
 * profile's backend, logs in, reads stored favorites on the IO dispatcher, then installs the
 * backend and its data in the model and starts the channel prefetch. The model's session fields
 * change only after every step has succeeded, so a failed attempt leaves any earlier session in
 * place.
 */
package com.velvarex.tv.state

import com.velvarex.tv.data.ServiceProfile
import com.velvarex.tv.data.StalkerApi
import com.velvarex.tv.data.StalkerException
import com.velvarex.tv.data.StalkerProfile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connects to [profile]'s service. A result is dropped (and the backend disposed) whenever a
 * newer login has started in the meantime, detected through [AppViewModel.loginSeq].
 */
internal class AppViewModelLogin(private val profile: ServiceProfile, private val model: AppViewModel, private val seq: Int, private val onResult: ((Boolean) -> Unit)?, private val silent: Boolean, private val remember: Boolean) {

    suspend fun run() {
        // Stalker profiles go through identity adoption first; from here on, p rather than profile
        // is what gets saved, registered and made active.
        val p = if (profile is StalkerProfile) model.adoptStbIdentity(profile) else profile
        if (seq != model.loginSeq) {
            onResult?.invoke(false)
            return
        }
        val backend = try {
            p.createBackend()
        } catch (e: Exception) {
            if (seq == model.loginSeq) {
                if (!silent) {
                    model.connectingId = null
                    model.error = e.message ?: "Couldn't start this service."
                }
                // Status falls back to LOGGED_IN while a previous backend is still held; silent
                // attempts leave the visible error and connecting marker unchanged.
                model.status = if (model.apiRef != null) AuthStatus.LOGGED_IN else AuthStatus.LOGGED_OUT
            }
            onResult?.invoke(false)
            return
        }
        try {
            val info = backend.login()
            if (seq != model.loginSeq) {
                backend.dispose()
                onResult?.invoke(false)
                return
            }
            val (localFavorites, movieFavorites, seriesFavorites) = withContext(Dispatchers.IO) {
                LoginFavoritesLoader(model, p).load()
            }
            backend.primeSeriesFavorites(seriesFavorites)
            if (seq != model.loginSeq) {
                backend.dispose()
                onResult?.invoke(false)
                return
            }
            // The remember flag decides only whether the profile is saved and registered;
            // markConnected runs for every login that gets this far.
            model.storage.markConnected(p.id)
            if (remember) {
                model.storage.saveProfile(p)
                model.registerService(p)
            }
            model.servicesChanged()
            if (p is StalkerProfile && backend is StalkerApi) {
                model.claimStbIdentity?.invoke(p.normalisedMac, backend.getPresentedIdentity())
            }
            // The old backend is disposed only here, after the new one has logged in and passed
            // every seq check.
            model.apiRef?.dispose()
            model.account = info
            model.apiRef = backend
            model.profile = p
            model.activeServiceId = p.id
            model.favorites = localFavorites
            model.favoriteChannels = model.storage.loadFavoriteChannels(p.id)
            model.movieFavorites = movieFavorites
            model.seriesFavorites = seriesFavorites
            model.status = AuthStatus.LOGGED_IN
            model.connectingId = null
            model.error = null
            model.prefetchChannels()
            onResult?.invoke(true)
        } catch (e: CancellationException) {
            backend.dispose()
            throw e
        } catch (e: Exception) {
            backend.dispose()
            if (seq != model.loginSeq) {
                onResult?.invoke(false)
                return
            }
            var msg = e.message ?: "Login failed."
            // A rate-limited Stalker failure gets its message from busyLineMessage, and seq is
            // checked again afterwards before anything is shown.
            if ((e as? StalkerException)?.rateLimited == true && p is StalkerProfile) {
                msg = model.busyLineMessage(p, msg)
                if (seq != model.loginSeq) {
                    onResult?.invoke(false)
                    return
                }
            }
            model.error = msg
            model.status = if (model.apiRef != null) AuthStatus.LOGGED_IN else AuthStatus.LOGGED_OUT
            model.connectingId = null
            onResult?.invoke(false)
        }
    }
}
