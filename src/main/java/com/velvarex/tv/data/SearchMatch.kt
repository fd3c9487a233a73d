package com.velvarex.tv.data

/**
 * Title matching used by the whole-catalog search. Titles and queries both go
 * through [normalize], which collapses every non-alphanumeric run — spaces,
 * dots, apostrophes, colons, hyphens — to a single space, so punctuation
 * differences between a query and a title don't block a match.
 */
object SearchMatch {
    /** Lowercase alphanumerics, every other run collapsed to one space, edges trimmed. */
    fun normalize(s: String): String = buildString {
        // Set by leading separators too, so a space may be appended before the first letter; the
        // final trim removes it, and trailing separators never append. Example: " Dr. Who's" gives
        // "dr who s".
        var pendingSpace = false
        for (c in s) {
            val k = c.lowercaseChar()
            if (k.isLetterOrDigit()) {
                if (pendingSpace) append(' ')
                append(k)
                pendingSpace = false
            } else {
                pendingSpace = true   // consecutive separators collapse; edges trim
            }
        }
    }.trim()

    /**
     * The filter drops the single empty string that splitting a blank normalized query produces,
     * so a query of only punctuation yields no words.
     */
    fun words(query: String): List<String> = normalize(query).split(' ').filter { it.isNotEmpty() }

    /** Every query word appears somewhere in the title, in any order. */
    fun matchesAll(title: String, words: List<String>): Boolean =
        words.isNotEmpty() && normalize(title).let { t -> words.all { it in t } }

    /** Keep titles containing every query word, ranked so the best match comes first. */
    fun <T> filterAndRank(items: List<T>, query: String, title: (T) -> String): List<T> {
        val w = words(query)
        // A blank query returns nothing rather than the whole catalog.
        if (w.isEmpty()) return emptyList()
        return rank(items.filter { matchesAll(title(it), w) }, query, title)
    }

    /**
     * Relevance of a title: 4 when it starts with the whole query, 3 when it
     * contains it, 2 or 1 when it contains every word (2 if it starts with the
     * first word), otherwise 0.
     */
    fun score(title: String, query: String): Int {
        val t = normalize(title)
        val q = normalize(query)
        if (q.isEmpty()) return 0
        if (t.startsWith(q)) return 4
        if (q in t) return 3
        val w = words(query)
        if (w.isEmpty()) return 0
        return when {
            // Example: for the query "office the", "the office us" scores 2 and "an office the"
            // scores 1.
            w.all { it in t } -> if (t.startsWith(w[0])) 2 else 1
            else -> 0
        }
    }

    /**
     * Tie-breaker among equal-score titles: where the match sits — earlier means
     * closer to what the user typed. A whole-query match reports where it
     * starts; otherwise the latest start among the query words is used.
     */
    fun matchPos(title: String, query: String): Int {
        val t = normalize(title)
        val q = normalize(query)
        if (q.isEmpty()) return Int.MAX_VALUE
        val phrase = t.indexOf(q)
        if (phrase != -1) return phrase               // a pure prefix still wins (0)
        val w = words(query)
        if (w.isEmpty()) return Int.MAX_VALUE
        var end = 0
        for (word in w) {
            val i = t.indexOf(word)
            if (i == -1) return Int.MAX_VALUE
            // Example: for "office the", the title "the office" gives max(4, 0) = 4.
            if (i > end) end = i
        }
        return end
    }

    /**
     * Higher score first, then smaller position. Int.MAX_VALUE sorts last, and the stable sort
     * keeps input order on full ties.
     */
    fun <T> rank(items: List<T>, query: String, title: (T) -> String): List<T> =
        items.sortedWith(compareByDescending<T> { score(title(it), query) }.thenBy { matchPos(title(it), query) })
}
