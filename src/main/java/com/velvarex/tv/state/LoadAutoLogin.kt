package com.velvarex.tv.state

import com.velvarex.tv.data.ServiceProfile
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.player.PreviewHandoff
import kotlin.jvm.internal.Ref

internal suspend fun loadAutoLogin(
    model: AppViewModel,
    extPlayer: Ref.ObjectRef<String?>,
    sLive: Ref.ObjectRef<SortMode>,
    sMovie: Ref.ObjectRef<SortMode>,
    sSeries: Ref.ObjectRef<SortMode>,
    rdChips: Ref.BooleanRef,
    classic: Ref.BooleanRef,
    chanList: Ref.BooleanRef,
    pvWindow: Ref.BooleanRef,
    aLock: Ref.BooleanRef,
    aPin: Ref.ObjectRef<String>,
): AppViewModel.Quad<List<ServiceProfile>, String?, Boolean, ServiceProfile?> {
    // Load the stored settings into the caller's refs, then return the saved
    // services, player preference, home preview flag and profile.
    PreviewHandoff.adoptDisabled = model.storage.loadAdoptDisabled()
    // Each ref is overwritten in place, replacing whatever the caller held.
    extPlayer.element = model.storage.loadExternalPlayer()
    // Sort modes are stored per section under the keys live, movie and series.
    sLive.element = model.storage.loadSort("live")
    sMovie.element = model.storage.loadSort("movie")
    sSeries.element = model.storage.loadSort("series")
    rdChips.element = model.storage.loadReadableChips()
    classic.element = model.storage.loadClassicUi()
    chanList.element = model.storage.loadChannelsAsList()
    pvWindow.element = model.storage.loadPreviewInWindow()
    aLock.element = model.storage.loadAdultLock()
    aPin.element = model.storage.loadAdultPin()
    // These three are returned rather than written to refs.
    val saved = model.storage.loadServices()
    val pref = model.storage.loadPlayerPref()
    val home = model.storage.loadHomePreview()
    // Argument order must match the Quad type parameters: services, player pref, home preview,
    // profile.
    return AppViewModel.Quad(saved, pref, home, model.storage.loadProfile())
}
