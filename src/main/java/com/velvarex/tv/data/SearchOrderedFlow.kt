package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun StalkerApi.searchOrderedFlow(
    collector: FlowCollector<List<JSONObject>>,
    term: String, maxItems: Int, type: String, categoryId: String?,
) {
    val phrase = term.trim()
    // A blank term emits nothing.
    if (phrase.isEmpty()) return
    val words = SearchMatch.words(phrase)
    val tokens = phrase.split(Regex("\\s+")).filter { it.isNotBlank() }

    // Build the probe sequence IN ORDER (dedup): the full phrase, then shorter prefixes dropping
    // trailing words ("iron 71" -> "iron"). Stop at the FIRST candidate whose search emits results.
    val candidates = LinkedHashSet<String>()
    candidates.add(phrase)
    // With one token this loop adds nothing and only the phrase is probed.
    for (len in tokens.size - 1 downTo 1) {
        candidates.add(tokens.take(len).joinToString(" "))
    }

    for ((attempt, candidate) in candidates.withIndex()) {
        // Later candidates probe with twice the ceiling; page count is the ceiling divided by 14,
        // rounded up, plus two.
        val pageSize = if (attempt == 0) maxItems else maxItems * 2
        // For maxItems 30: the first probe gets (30+13)/14+2 = 5 pages; later probes use 60 and
        // get (60+13)/14+2 = 7.
        val pages = ((pageSize + 14 - 1) / 14) + 2
        val anyMatched = Ref.BooleanRef()
        searchPagesFlow(candidate, type, categoryId, pageSize, pages).collect(
            SearchOrderedCollector(anyMatched, attempt, collector, phrase, maxItems, words)
        )
        // If no candidate emits, the collector receives nothing.
        if (anyMatched.element) return  // this candidate emitted results
    }
}
