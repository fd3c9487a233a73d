package com.velvarex.tv.data

import android.util.JsonReader
import android.util.JsonToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paginated read: parse just the first [cap] top-level JSON objects from an HTTP
 * response. Closes the response after [cap] objects.
 */
suspend fun OkHttpClient.getJsonObjects(
    url: String,
    headers: Map<String, String>,
    cap: Int
): List<JSONObject> = withContext(Dispatchers.IO) {
    openOrThrow(url, headers).use { resp ->
        val body = resp.body ?: throw BackendException("Empty response from server.")
        val reader = JsonReader(body.charStream())
        val out = ArrayList<JSONObject>(minOf(cap, 512))
        try {
            // A body that is not an array yields an empty list rather than an error.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return@use emptyList()
            reader.beginArray()
            // Elements that are not objects are skipped and do not count toward cap. Once cap is
            // reached, the rest of the body is left unread and use{} closes the response.
            while (reader.hasNext() && out.size < cap) {
                val v = readJsonValue(reader)
                if (v is JSONObject) out.add(v)
            }
        } catch (e: Exception) {
            // Malformed or truncated JSON surfaces only as this generic message.
            throw BackendException("Unexpected response from server.")
        }
        out
    }
}

/**
 * Streaming read of top-level JSON objects, up to [cap] objects total: the first
 * [firstBatch] objects are emitted as soon as they are parsed, the rest in one
 * final batch. Cancellation closes the response (via use{}).
 */
fun OkHttpClient.streamJsonObjectsDelta(
    url: String,
    headers: Map<String, String>,
    cap: Int,
    firstBatch: Int
): Flow<List<JSONObject>> = flow<List<JSONObject>> {
    openOrThrow(url, headers).use { resp ->
        val body = resp.body ?: throw BackendException("Empty response from server.")
        val reader = JsonReader(body.charStream())
        try {
            // A body that is not a JSON array ends the flow without emitting anything.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return@use
            reader.beginArray()
            // The capacity is bounded so that a large firstBatch does not preallocate a huge list.
            var batch = ArrayList<JSONObject>(minOf(firstBatch, 512))
            var total = 0
            var emittedFirst = false
            while (reader.hasNext() && total < cap) {
                val v = readJsonValue(reader)
                if (v is JSONObject) { batch.add(v); total++ }
                // Flush the first page immediately; the rest is emitted once at the end.
                if (!emittedFirst && total >= firstBatch) {
                    // With firstBatch at zero or below, this fires on the first element read and
                    // may emit an empty list.
                    emit(ArrayList(batch)); batch = ArrayList(); emittedFirst = true
                }
            }
            if (batch.isNotEmpty()) emit(batch)
        } catch (e: Exception) {
            throw BackendException("Unexpected response from server.")
        }
    }
}.flowOn(Dispatchers.IO)

/** Minimal recursive JSON reader producing org.json types so callers reuse str/int helpers. */
private fun readJsonValue(r: JsonReader): Any? = when (r.peek()) {
    JsonToken.BEGIN_OBJECT -> {
        val obj = JSONObject()
        r.beginObject()
        // org.json removes a key when put is given null, so JSON null is stored as JSONObject.NULL
        // to keep the key present.
        while (r.hasNext()) { val k = r.nextName(); obj.put(k, readJsonValue(r) ?: JSONObject.NULL) }
        r.endObject()
        obj
    }
    JsonToken.BEGIN_ARRAY -> {
        val arr = JSONArray()
        r.beginArray()
        while (r.hasNext()) arr.put(readJsonValue(r))
        r.endArray()
        arr
    }
    JsonToken.STRING -> r.nextString()
    // Keep raw number text so int/long helpers re-parse it like the original string.
    JsonToken.NUMBER -> r.nextString()
    JsonToken.BOOLEAN -> r.nextBoolean()
    JsonToken.NULL -> { r.nextNull(); null }
    else -> { r.skipValue(); null }
}
