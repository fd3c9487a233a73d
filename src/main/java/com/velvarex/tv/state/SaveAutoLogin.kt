/*
 * Persists the model's current services list via its storage.
 */
package com.velvarex.tv.state

internal suspend fun saveAutoLoginServices(model: AppViewModel) {
    model.storage.saveServices(model.services)
}
