package com.velvarex.tv.data

/** Adult keywords matched as whole words, plus "18+" / "+18" tags. */
private val adultWords = listOf(
    Regex("""(^|[^a-z])(xxx+|adult\w*|porn\w*|erotic\w*|erotik\w*|sexy?|nsfw|hardcore|playboy|brazzers)([^a-z]|$)""",
        RegexOption.IGNORE_CASE),
    Regex("""(^|\D)(18\s*\+|\+\s*18)(\D|$)"""),
)

/** Names the keyword filter would catch but that are not adult content,
 *  e.g. "Adult Swim". Checked before [adultWords]. */
private val notAdult = listOf("adult swim", "adultswim")

/** Whether the name looks like an adult title. */
fun isAdultName(name: String?): Boolean {
    val s = name?.trim().orEmpty()
    if (s.isEmpty()) return false
    val lc = s.lowercase()
    // An exclusion phrase anywhere in the name wins over any keyword.
    if (notAdult.any { lc.contains(it) }) return false
    // A keyword only matches when no letter is next to it: "Essex" passes. "Movie 18+" matches,
    // but "118+" does not.
    return adultWords.any { it.containsMatchIn(s) }
}

/** An entry is adult when the provider flags it as `censored` or its name
 *  looks adult. */
fun isAdultEntry(name: String?, censored: Boolean = false): Boolean =
    censored || isAdultName(name)
