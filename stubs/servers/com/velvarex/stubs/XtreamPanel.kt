// Stand-in for an Xtream Codes panel: player_api.php and the live/movie/series/timeshift stream paths, served from stubs/data/xtream.
package com.velvarex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * A local panel over the data set in [dataDir] (panel.json, stream.m3u8, clip.ts, and the images that
 * items name, served under /images/ on this server). Users: demo/demo
 * (active), old/old (expired). Channel 1 has a 2-day archive; categories 3 and 12 are adult; "Ocean"
 * names a channel, a movie and a series; movie 104's stream answers 404. EPG runs in one-hour slots
 * (UTC) cycling through each channel's titles.
 */
class XtreamPanel(private val dataDir: File = File("stubs/data/xtream")) {
    /** One request seen: decoded path, raw query and headers (case-insensitive keys). */
    data class Seen(val path: String, val query: String?, val headers: Map<String, String>)

    /** Every request received, in order. */
    val requests = CopyOnWriteArrayList<Seen>()
    private val data = JSONObject(File(dataDir, "panel.json").readText())
    private lateinit var server: HttpServer
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "xtream-panel").apply { isDaemon = true } }
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): XtreamPanel {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.executor = pool
        server.start()
        return this
    }

    fun stop() { server.stop(0); pool.shutdown() }

    private fun handle(ex: HttpExchange) {
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        ex.requestHeaders.forEach { (k, v) -> headers[k] = v.joinToString(",") }
        requests += Seen(ex.requestURI.path, ex.requestURI.rawQuery, headers)
        val parts = ex.requestURI.path.trim('/').split('/')
        try {
            when {
                parts == listOf("player_api.php") -> api(ex, query(ex.requestURI.rawQuery))
                parts.size == 2 && parts[0] == "images" -> File(dataDir, parts[1]).takeIf { it.isFile }
                    ?.let { send(ex, 200, "image/png", it.readBytes()) } ?: send(ex, 404, "text/plain", "Not found".toByteArray())
                else -> stream(ex, parts)
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", (e.message ?: "error").toByteArray())
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private val now get() = System.currentTimeMillis() / 1000

    private fun user(name: String?, pass: String?): JSONObject? =
        objects("users").firstOrNull { it.getString("username") == name && it.getString("password") == pass }

    private fun status(u: JSONObject) = if (u.getLong("exp_date") < now) "Expired" else "Active"

    private fun objects(key: String): List<JSONObject> = data.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        val u = user(q["username"], q["password"])
        val denied = JSONObject().put("user_info", JSONObject().put("auth", 0))
        val action = q["action"]
        val body: Any = when {
            u == null -> denied
            // The active_cons value is always "0" here and max_connections is only echoed back,
            // whereas a real Xtream Codes panel reports how many connections the account currently
            // has open.
            action == null -> JSONObject().put("user_info", JSONObject().put("username", u.getString("username"))
                .put("password", u.getString("password")).put("auth", 1).put("status", status(u))
                .put("exp_date", u.getLong("exp_date").toString()).put("is_trial", u.getString("is_trial"))
                .put("active_cons", "0").put("max_connections", u.getInt("max_connections").toString())
                .put("allowed_output_formats", JSONArray(listOf("m3u8", "ts"))))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", server.address.port.toString())
                    .put("timestamp_now", now).put("timezone", "UTC"))
            status(u) != "Active" -> denied
            action == "get_live_categories" || action == "get_vod_categories" || action == "get_series_categories" ->
                data.getJSONArray(action.removePrefix("get_"))
            // Every channel gets the same fixed "added" timestamp, where a real panel sends the
            // time each stream was added.
            action == "get_live_streams" -> list("live", q["category_id"]) { i, o ->
                o.put("num", i + 1).put("stream_type", "live").put("stream_icon", imageUrl(baseUrl, o.optString("stream_icon"))).put("epg_channel_id", epgId(o.getString("name")))
                    .put("added", "1700000000").put("tv_archive", o.optInt("tv_archive"))
                    .put("tv_archive_duration", o.optInt("tv_archive_duration"))
                    .put("category_ids", o.optJSONArray("category_ids") ?: JSONArray(listOf(o.getString("category_id").toInt())))
                    .apply { remove("epg") }
            }
            action == "get_vod_streams" -> list("vod", q["category_id"]) { i, o ->
                o.put("num", i + 1).put("stream_type", "movie").put("stream_icon", imageUrl(baseUrl, o.optString("stream_icon"))).apply { remove("missing") }
            }
            action == "get_series" -> list("series", q["category_id"]) { i, o ->
                o.put("num", i + 1).put("cover", imageUrl(baseUrl, o.optString("cover"))).put("plot", "${o.getString("name")}, a stand-in series.")
                    .apply { remove("seasons"); remove("container_extension") }
            }
            action == "get_series_info" -> seriesInfo(q["series_id"])
            action == "get_short_epg" -> JSONObject().put("epg_listings", channel(q["stream_id"])?.let { ch ->
                JSONArray(programmes(ch, now, now + 86400).take(q["limit"]?.toIntOrNull() ?: 4))
            } ?: JSONArray())
            action == "get_simple_data_table" -> JSONObject().put("epg_listings", channel(q["stream_id"])?.let { ch ->
                val days = if (ch.optInt("tv_archive") == 1) ch.optInt("tv_archive_duration") else 0
                JSONArray(programmes(ch, now / 86400 * 86400 - days * 86400L, now / 86400 * 86400 + 86400))
            } ?: JSONArray())
            else -> JSONArray()
        }
        send(ex, 200, "application/json", body.toString().toByteArray())
    }

    /** Copies of the [key] items, filtered by [category] (category_id or category_ids), shaped by [shape]. */
    private fun list(key: String, category: String?, shape: (Int, JSONObject) -> JSONObject): JSONArray =
        JSONArray(objects(key).mapIndexed { i, o -> shape(i, JSONObject(o.toString())) }.filter { o ->
            category.isNullOrEmpty() || o.getString("category_id") == category ||
                o.optJSONArray("category_ids")?.let { a -> (0 until a.length()).any { a.get(it).toString() == category } } == true
        })

    private fun channel(id: String?) = objects("live").firstOrNull { it.getInt("stream_id").toString() == id }

    /**
     * Each episode is built with a one-second duration and an empty movie_image whatever the
     * episode is, where a real panel sends that episode's own metadata.
     */
    private fun episodes(s: JSONObject): List<JSONObject> {
        val seasons = s.getJSONObject("seasons")
        return seasons.keys().asSequence().flatMap { season ->
            val titles = seasons.getJSONArray(season)
            (0 until titles.length()).map { i ->
                JSONObject().put("id", "${s.getInt("series_id")}${season}${"%02d".format(i + 1)}").put("episode_num", i + 1)
                    .put("title", titles.getString(i)).put("season", season.toInt())
                    .put("container_extension", s.getString("container_extension"))
                    .put("info", JSONObject().put("movie_image", "").put("duration_secs", 1))
            }
        }.toList()
    }

    private fun seriesInfo(id: String?): JSONObject {
        val s = objects("series").firstOrNull { it.getInt("series_id").toString() == id }
            ?: return JSONObject().put("seasons", JSONArray()).put("info", JSONArray()).put("episodes", JSONArray())
        val bySeason = JSONObject()
        episodes(s).groupBy { it.getInt("season") }.forEach { (n, eps) -> bySeason.put(n.toString(), JSONArray(eps)) }
        val seasons = bySeason.keys().asSequence().map { JSONObject().put("season_number", it.toInt()).put("name", "Season $it") }
        return JSONObject().put("seasons", JSONArray(seasons.toList()))
            .put("info", JSONObject().put("name", s.getString("name")).put("rating", s.getString("rating")))
            .put("episodes", bySeason)
    }

    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val shiftFmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val b64 = Base64.getEncoder()

    /** Hour slots of [ch] overlapping [from, to), titles and descriptions base64 as the protocol sends them. */
    private fun programmes(ch: JSONObject, from: Long, to: Long): List<JSONObject> {
        val titles = ch.optJSONArray("epg") ?: return emptyList()
        val id = ch.getInt("stream_id")
        val archiveFrom = if (ch.optInt("tv_archive") == 1) now - ch.optInt("tv_archive_duration") * 86400L else Long.MAX_VALUE
        // Listings are made up as back-to-back one-hour slots that cycle through the channel's
        // title list, where a real panel serves the guide data it holds for that channel.
        return (from / 3600 until (to + 3599) / 3600).map { slot ->
            val start = slot * 3600
            val title = titles.getString((slot % titles.length()).toInt())
            JSONObject().put("id", "$id$slot").put("epg_id", id.toString()).put("channel_id", id.toString()).put("lang", "en")
                .put("title", b64.encodeToString(title.toByteArray()))
                .put("description", b64.encodeToString("$title on ${ch.getString("name")}.".toByteArray()))
                .put("start", synchronized(fmt) { fmt.format(start * 1000) })
                .put("end", synchronized(fmt) { fmt.format((start + 3600) * 1000) })
                .put("start_timestamp", start.toString()).put("stop_timestamp", (start + 3600).toString())
                .put("now_playing", if (now in start until start + 3600) 1 else 0)
                .put("has_archive", if (start + 3600 <= now && start >= archiveFrom) 1 else 0)
        }
    }

    /** /live|movie|series/USER/PASS/ID.ext and /timeshift/USER/PASS/MINUTES/yyyy-MM-dd:HH-mm/ID.ext. */
    private fun stream(ex: HttpExchange, p: List<String>) {
        if (p[0] !in setOf("live", "movie", "series", "timeshift") || p.size < 4) return send(ex, 404, "text/plain", "Not found".toByteArray())
        val u = user(p[1], p[2])
        val file = p.last()
        val id = file.substringBeforeLast('.')
        val ext = file.substringAfterLast('.', "")
        val found = when {
            u == null -> return send(ex, 401, "text/plain", "Unauthorized".toByteArray())
            status(u) != "Active" -> return send(ex, 403, "text/plain", "Account expired".toByteArray())
            file == "clip.ts" && p[0] in setOf("live", "timeshift") -> true
            p[0] == "live" && p.size == 4 -> channel(id) != null
            p[0] == "movie" && p.size == 4 -> objects("vod").any {
                it.getInt("stream_id").toString() == id && it.getString("container_extension") == ext && !it.optBoolean("missing")
            }
            p[0] == "series" && p.size == 4 ->
                objects("series").flatMap { episodes(it) }.any { it.getString("id") == id && it.getString("container_extension") == ext }
            p[0] == "timeshift" && p.size == 6 -> {
                val ch = channel(id)
                val start = runCatching { synchronized(shiftFmt) { shiftFmt.parse(p[4]) } }.getOrNull()?.time?.div(1000)
                ch != null && ch.optInt("tv_archive") == 1 && start != null && (p[3].toIntOrNull() ?: 0) > 0 &&
                    start < now && start >= now - ch.optInt("tv_archive_duration") * 86400L
            }
            else -> false
        }
        if (!found) return send(ex, 404, "text/plain", "Not found".toByteArray())
        // Every request that passes the checks gets the same playlist bytes for m3u8, or the same
        // clip bytes for any other extension, whatever the id. A real panel streams the channel,
        // movie or episode that was requested.
        if (ext == "m3u8") send(ex, 200, "application/vnd.apple.mpegurl", File(dataDir, "stream.m3u8").readBytes())
        else send(ex, 200, "video/mp2t", File(dataDir, "clip.ts").readBytes())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
    }
}

/** The URL under which a stand-in at [baseUrl] serves the image file [name] of its data set; "" for no image. */
internal fun imageUrl(baseUrl: String, name: String) = if (name.isEmpty()) "" else "$baseUrl/images/$name"

/** A textual EPG channel id for the channel named [name], as panels and portals send: "World News 24" → "WorldNews24.demo". */
internal fun epgId(name: String) = name.filter { it.isLetterOrDigit() } + ".demo"
