/*
 * Extension helpers that read loosely typed JSON fields without throwing. Missing or JSON-null
 * keys give the fallback, false, null or an empty list, and values stored as numbers or numeric
 * strings are converted.
 */
package com.velvarex.tv.data

import org.json.JSONArray
import org.json.JSONObject

/** Safe string read; never throws on missing/null/typed values. numbers/bools stringified. */
fun JSONObject.str(key: String, fallback: String = ""): String =
    if (has(key) && !isNull(key)) opt(key)?.toString() ?: fallback else fallback

/** Safe int read that tolerates Number, numeric String, "1"-style censored flags etc. */
fun JSONObject.intOr(key: String, fallback: Int = 0): Int {
    if (!has(key) || isNull(key)) return fallback
    // A Double such as 3.9 is truncated to 3, but the string "3.9" fails toIntOrNull and returns
    // the fallback.
    return when (val v = opt(key)) {
        is Int -> v
        is Number -> v.toInt()
        else -> v.toString().toIntOrNull() ?: fallback
    }
}

fun JSONObject.censored(key: String = "censored"): Boolean {
    if (!has(key) || isNull(key)) return false
    // True only for Boolean true, a number whose int value is 1, or the trimmed text "1". The
    // string "true" gives false.
    return when (val v = opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() == 1
        else -> v.toString().trim() == "1"
    }
}

fun JSONObject.longOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    val v = opt(key) ?: return null
    return if (v is Number) v.toLong() else v.toString().toLongOrNull()
}

fun JSONObject.intList(key: String): List<Int> {
    val arr = optJSONArray(key) ?: return emptyList()
    return buildList(arr.length()) {
        // Elements that don't parse as Int are dropped, so the result can be shorter than the
        // array.
        for (i in 0 until arr.length()) arr.opt(i)?.let { o -> o.toString().toIntOrNull()?.let(::add) }
    }
}

fun <T> JSONArray.mapObjects(factory: (JSONObject) -> T): List<T> =
    buildList(length()) {
        // Array elements that aren't objects are skipped without passing through factory.
        for (i in 0 until length()) optJSONObject(i)?.let { add(factory(it)) }
    }
