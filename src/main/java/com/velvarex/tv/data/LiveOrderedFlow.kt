package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recorre la lista ordenada de canales de un género página a página y emite
 * la lista acumulada tras cada página con datos.
 *
 * Si no llega ningún canal, emite una lista vacía.
 */
internal suspend fun FlowCollector<List<JSONObject>>.collectLiveOrdered(
    api: StalkerApi,
    genreId: String?,
    maxItems: Int,
) {
    // A null or empty genre id requests all genres.
    val genre = if (genreId.isNullOrEmpty()) "*" else genreId
    val aggDtos = ArrayList<JSONObject>()
    var currentPage = 1
    val maxPagesPerCategory = 60

    // Limits are checked per page, so the result can exceed maxItems by up to one page.
    while (aggDtos.size < maxItems && currentPage <= maxPagesPerCategory) {
        val root = api.get(
            mapOf(
                "type" to "itv",
                "action" to "get_ordered_list",
                "genre" to genre,
                "sortby" to "number",
                "p" to currentPage.toString(),
            )
        )
        // La respuesta trae los canales en "data" o es directamente el array.
        val data = when (root) {
            is JSONObject -> root.optJSONArray("data")
            is JSONArray -> root
            else -> null
        }
        if (data == null || data.length() == 0) break
        val pageDtos = ArrayList<JSONObject>(data.length())
        for (idx in 0 until data.length()) {
            data.optJSONObject(idx)?.let { pageDtos.add(it) }
        }
        aggDtos.addAll(pageDtos)

        // Entrega una copia de lo acumulado hasta ahora.
        emit(aggDtos.toList())

        val totalItems = (root as? JSONObject)?.str("total_items")?.toIntOrNull()
        // Stops once total_items is reached; without a numeric total, only the loop limits apply.
        if (totalItems != null && aggDtos.size >= totalItems) break
        currentPage++
    }
    // Ensures at least one emission when no page had data.
    if (aggDtos.isEmpty()) emit(emptyList())
}
