/*
 * Reads persisted settings from model.storage: one flag goes straight into the shared
 * PreviewHandoff object, ten values go into Ref holders the caller supplies, and the remaining
 * four come back together as a Quad.
 */
package com.velvarex.tv.state

import com.velvarex.tv.data.ServiceProfile
import com.velvarex.tv.data.SortMode
import com.velvarex.tv.player.PreviewHandoff
import kotlin.jvm.internal.Ref

/**
 * The Refs act as out-parameters, so one suspend call can fill ten caller variables as well as its
 * return value.
 */
internal suspend fun loadAutoLogin(
    model: AppViewModel,
    externalPlayer: Ref.ObjectRef<String?>,
    liveSort: Ref.ObjectRef<SortMode>,
    movieSort: Ref.ObjectRef<SortMode>,
    seriesSort: Ref.ObjectRef<SortMode>,
    readableChips: Ref.BooleanRef,
    classicUi: Ref.BooleanRef,
    channelsAsList: Ref.BooleanRef,
    previewInWindow: Ref.BooleanRef,
    adultLock: Ref.BooleanRef,
    adultPin: Ref.ObjectRef<String>,
): AppViewModel.Quad<List<ServiceProfile>, String?, Boolean, ServiceProfile?> {
    // Load the stored settings into the caller's refs, then return the saved
    // services, player preference, home preview flag and profile.
    PreviewHandoff.adoptDisabled = model.storage.loadAdoptDisabled()
    externalPlayer.element = model.storage.loadExternalPlayer()
    // One sort loader is keyed by content kind, so live, movie and series each keep a separate
    // SortMode.
    liveSort.element = model.storage.loadSort("live")
    movieSort.element = model.storage.loadSort("movie")
    seriesSort.element = model.storage.loadSort("series")
    readableChips.element = model.storage.loadReadableChips()
    classicUi.element = model.storage.loadClassicUi()
    channelsAsList.element = model.storage.loadChannelsAsList()
    previewInWindow.element = model.storage.loadPreviewInWindow()
    adultLock.element = model.storage.loadAdultLock()
    adultPin.element = model.storage.loadAdultPin()
    val saved = model.storage.loadServices()
    val pref = model.storage.loadPlayerPref()
    val home = model.storage.loadHomePreview()
    // Storage reads run in statement order, and nothing here catches their failures.
    return AppViewModel.Quad(saved, pref, home, model.storage.loadProfile())
}
