/*
 * Post-processes each page snapshot for one search candidate. It records that something arrived,
 * filters by words unless this is the first candidate, ranks against the phrase, and forwards at
 * most maxItems.
 */
package com.velvarex.tv.data

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SearchOrderedCollector(
    private val anyMatched: Ref.BooleanRef,
    private val index: Int,
    private val downstream: FlowCollector<List<JSONObject>>,
    private val phrase: String,
    private val maxItems: Int,
    private val words: List<String>,
) : FlowCollector<List<JSONObject>> {
    override suspend fun emit(value: List<JSONObject>) {
        // This is set on every emission, even an empty list, so searchOrderedFlow stops probing
        // after this candidate.
        anyMatched.element = true
        // Later candidates keep only names matching all words, falling back to the unfiltered page.
        val matched = value.filter { o ->
            val n = o.optString("name")
            index == 0 || SearchMatch.matchesAll(n, words)
        }.ifEmpty { value }
        val ranked = SearchMatch.rank(matched, phrase) { it.optString("name") }
        downstream.emit(ranked.take(maxItems))
    }
}
