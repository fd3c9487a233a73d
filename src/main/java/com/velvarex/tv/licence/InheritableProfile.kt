package com.velvarex.tv.licence

/** A profile the server sent over for inheritance. No credentials. */
data class InheritableProfile(
    val mac: String,
    val serviceName: String,
    val portal: String,
    val lastConnectedAt: Long?,
)
