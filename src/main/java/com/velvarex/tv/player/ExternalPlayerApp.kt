package com.velvarex.tv.player

/** An installed app that can be used to open a stream in an external player. */
data class ExternalPlayerApp(val pkg: String, val label: String)
