/*
 * Persists the view model's current service list through its storage.
 */
package com.velvarex.tv.state

internal class AdoptStbIdentitySaver(private val model: AppViewModel) {
    suspend fun save() = model.storage.saveServices(model.services)
}
