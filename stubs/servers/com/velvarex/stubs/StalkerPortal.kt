// Stand-in for a Stalker (MAG set-top box) middleware portal: portal.php / server/load.php and the stream links it hands out, served from stubs/data/stalker.
package com.velvarex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * A local portal over the data set in [dataDir] (portal.json, clip.ts, and the images that items
 * name, served under /images/ on this server). MAC 00:1A:79:00:00:01 is
 * active, 00:1A:79:00:00:02 has its line in use elsewhere (refused with HTTP 429), any other MAC is
 * not registered. Lists come [pageSize] items a page. Channel 1 keeps a 2-day archive; "Iron" names
 * two movies and a series. Series 201 lists its episode numbers, 202 has episode files (series
 * module), 203 has seasons, episodes and files (plex model). EPG runs in one-hour UTC slots cycling
 * through each channel's titles. Links point at /stream/ on this server and need the MAG user agent.
 */
class StalkerPortal(private val dataDir: File = File("stubs/data/stalker"), private val pageSize: Int = 4) {
    /** Query parameters of every portal call received, in order. */
    val calls = CopyOnWriteArrayList<Map<String, String>>()
    /** Every /stream/ request: its path and headers (case-insensitive keys), in order. */
    val streams = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val data = JSONObject(File(dataDir, "portal.json").readText())
    private class Session(val mac: String) { @Volatile var authorised = false }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val playTokens = ConcurrentHashMap.newKeySet<String>()
    private lateinit var server: HttpServer
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StalkerPortal {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stalker-portal").apply { isDaemon = true } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Forgets every session token, as a portal restart does. */
    fun dropSessions() = sessions.clear()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            when {
                path == "/portal.php" || path == "/stalker_portal/server/load.php" -> api(ex, query(ex.requestURI.rawQuery))
                path.startsWith("/stream/") -> stream(ex)
                path.startsWith("/images/") -> File(dataDir, path.removePrefix("/images/")).takeIf { it.isFile }
                    ?.let { send(ex, 200, "image/png", it.readBytes()) } ?: send(ex, 404, "text/plain", "Not found".toByteArray())
                else -> send(ex, 404, "text/plain", "Not found".toByteArray())
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", (e.message ?: "error").toByteArray())
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private val now get() = System.currentTimeMillis() / 1000

    private fun objects(key: String): List<JSONObject> = data.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        calls += q
        val mac = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("mac=") }?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }.orEmpty().uppercase()
        val action = "${q["type"]}/${q["action"]}"
        if (action == "stb/handshake") {
            val token = UUID.randomUUID().toString().replace("-", "").uppercase()
            sessions[token] = Session(mac)
            return js(ex, JSONObject().put("token", token))
        }
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val session = sessions[bearer]?.takeIf { it.mac == mac }
            ?: return send(ex, 401, "text/plain", "Authorization failed.".toByteArray())
        val account = objects("accounts").firstOrNull { it.getString("mac") == mac }
        if (action == "stb/get_profile") return when {
            account == null -> js(ex, JSONObject().put("status", 2).put("msg", "MAC $mac is not registered on this portal."))
            account.optBoolean("busy") -> send(ex, 429, "application/json",
                JSONObject().put("js", JSONObject().put("status", 1).put("msg", "Line in use")).toString().toByteArray())
            q["sn"].isNullOrEmpty() || q["device_id"].isNullOrEmpty() || q["signature"].isNullOrEmpty() ->
                js(ex, JSONObject().put("status", 2).put("msg", "Device identity missing."))
            else -> {
                session.authorised = true
                js(ex, JSONObject().put("status", 0).put("id", mac.hashCode()).put("name", "STB $mac").put("stb_type", q["stb_type"]))
            }
        }
        if (!session.authorised || account == null) return send(ex, 401, "text/plain", "Authorization failed.".toByteArray())
        val body: Any = when (action) {
            "account_info/get_main_info" -> JSONObject().put("mac", mac).put("phone", "").put("end_date", account.getString("end_date"))
            "itv/get_genres" -> data.getJSONArray("genres")
            "vod/get_categories" -> data.getJSONArray("vod_categories")
            "series/get_categories" -> data.getJSONArray("series_categories")
            "itv/get_ordered_list" -> page(q, objects("channels").map(::channel), "tv_genre_id")
            "vod/get_ordered_list" -> q["movie_id"]?.let { page(q, plex(it, q["season_id"], q["episode_id"]), null) }
                ?: page(q, objects("movies").map(::movie), "category_id")
            "series/get_ordered_list" -> q["movie_id"]?.let { page(q, files(it), null) }
                ?: page(q, objects("series").map(::series), "category_id")
            "itv/get_short_epg" -> JSONArray(channelById(q["ch_id"])?.let { ch ->
                val first = now / 3600
                (first until first + (q["size"]?.toIntOrNull() ?: 2)).mapNotNull { programme(ch, it) }
            }.orEmpty())
            "epg/get_simple_data_table" -> {
                val day = fmt("yyyy-MM-dd").parse(q["date"] ?: "").time / 3_600_000
                val progs = channelById(q["ch_id"])?.let { ch -> (day until day + 24).mapNotNull { programme(ch, it) } }.orEmpty()
                pageOf(progs, q, 10)
            }
            "itv/create_link" -> link(objects("channels").firstOrNull { channelCmd(it) == q["cmd"] }?.let { "live_${it.getInt("id")}" })
            "vod/create_link" -> link(vodStream(q["cmd"].orEmpty(), q["series"]?.toIntOrNull()))
            "tv_archive/create_link" -> link(archiveStream(q))
            else -> JSONArray()
        }
        js(ex, body)
    }

    private fun channelCmd(c: JSONObject) = "ffmpeg http://localhost/ch/${c.getInt("id")}"
    private fun channelById(id: String?) = objects("channels").firstOrNull { it.getInt("id").toString() == id }
    private fun copy(o: JSONObject, vararg drop: String) = JSONObject(o.toString()).apply { drop.forEach { remove(it) } }

    private fun channel(c: JSONObject) = copy(c, "epg").put("cmd", channelCmd(c)).put("xmltv_id", epgId(c.getString("name"))).put("logo", imageUrl(baseUrl, c.optString("logo")))

    private fun movie(m: JSONObject) = copy(m).put("cmd", "/media/${m.getInt("id")}.mpg").put("screenshot_uri", imageUrl(baseUrl, m.optString("screenshot_uri")))
        .put("description", "${m.getString("name")}, a stand-in movie.")

    private fun series(s: JSONObject): JSONObject {
        val n = s.optInt("episodes")
        return copy(s, "episodes", "files", "seasons").put("screenshot_uri", imageUrl(baseUrl, s.optString("screenshot_uri")))
            .put("description", "${s.getString("name")}, a stand-in series.")
            .put("cmd", if (n > 0) "/media/series_${s.getInt("id")}.mpg" else "")
            .put("series", JSONArray((1..n).toList()))
    }

    /** The season → titles table [key] of a series, by season number. */
    private fun seasons(s: JSONObject, key: String): List<Pair<Int, List<String>>> = s.optJSONObject(key)?.let { o ->
        o.keys().asSequence().map { k -> k.toInt() to o.getJSONArray(k).let { a -> List(a.length()) { a.getString(it) } } }
            .sortedBy { it.first }.toList()
    }.orEmpty()

    private fun seriesById(id: String?) = objects("series").firstOrNull { it.getInt("id").toString() == id }

    /** Plex model: a video's seasons, a season's episodes, or an episode's files. */
    private fun plex(videoId: String, seasonId: String?, episodeId: String?): List<JSONObject> {
        val all = seasons(seriesById(videoId) ?: return emptyList(), "seasons")
        if (seasonId.isNullOrEmpty() || seasonId == "0") return all.map { (n, _) ->
            JSONObject().put("id", "$videoId:$n").put("name", "Season $n").put("is_season", true)
        }
        val titles = all.firstOrNull { "$videoId:${it.first}" == seasonId }?.second ?: return emptyList()
        if (episodeId.isNullOrEmpty() || episodeId == "0") return titles.mapIndexed { i, t ->
            JSONObject().put("id", "$seasonId:${i + 1}").put("name", t).put("series_number", i + 1).put("is_episode", true)
        }
        val e = episodeId.removePrefix("$seasonId:").toIntOrNull() ?: return emptyList()
        if (e !in 1..titles.size) return emptyList()
        return listOf(JSONObject().put("id", "$episodeId:1").put("name", titles[e - 1]).put("cmd", "/media/file_$episodeId.mpg"))
    }

    /** Series module: one entry per episode file, each with its own cmd. */
    private fun files(seriesId: String): List<JSONObject> = seriesById(seriesId)?.let { s ->
        seasons(s, "files").flatMap { (n, titles) ->
            titles.mapIndexed { i, t ->
                JSONObject().put("id", "$seriesId:$n:${i + 1}").put("name", t).put("season_number", n)
                    .put("series_number", i + 1).put("cmd", "/media/series_$seriesId/s${n}e${i + 1}.mpg")
            }
        }
    }.orEmpty()

    /** The stream a VOD cmd (with a series index for series that list episode numbers) plays, if any. */
    private fun vodStream(cmd: String, series: Int?): String? {
        objects("movies").firstOrNull { "/media/${it.getInt("id")}.mpg" == cmd }?.let { return "movie_${it.getInt("id")}" }
        for (s in objects("series")) {
            val id = s.getInt("id").toString()
            if (cmd == "/media/series_$id.mpg" && series != null && series in 1..s.optInt("episodes")) return "series_${id}_$series"
            if (files(id).any { it.getString("cmd") == cmd }) return "episode_" + cmd.substringAfterLast('/').substringBefore('.')
            for ((n, titles) in seasons(s, "seasons")) for (e in 1..titles.size) {
                if (cmd == "/media/file_$id:$n:$e.mpg") return "episode_${id}_${n}_$e"
            }
        }
        return null
    }

    private fun archiveStream(q: Map<String, String>): String? {
        val ch = objects("channels").firstOrNull { channelCmd(it) == q["cmd"] && it.optInt("archive") == 1 } ?: return null
        val start = q["start"]?.toLongOrNull() ?: return null
        val end = start + (q["duration"]?.toLongOrNull() ?: 0) * 60
        return if (start >= now - ch.optInt("tv_archive_duration") * 86400L && end <= now && end > start)
            "archive_${ch.getInt("id")}_$start" else null
    }

    /** The link answer: a tokenised URL on this server, or nothing to play. */
    private fun link(stream: String?): JSONObject {
        if (stream == null) return JSONObject().put("cmd", "").put("error", "nothing_to_play")
        val token = UUID.randomUUID().toString().replace("-", "")
        playTokens += token
        return JSONObject().put("cmd", "ffmpeg $baseUrl/stream/$stream.ts?play_token=$token").put("error", "")
    }

    private fun page(q: Map<String, String>, items: List<JSONObject>, categoryKey: String?): JSONObject {
        val cat = q["genre"] ?: q["category"] ?: "*"
        val term = q["search"].orEmpty().lowercase()
        val found = items.filter { categoryKey == null || cat == "*" || it.optString(categoryKey) == cat }
            .filter { term in it.getString("name").lowercase() }
        val by: Comparator<JSONObject>? = when (q["sortby"]) {
            "name" -> compareBy { it.getString("name").lowercase() }
            "number" -> compareBy { it.optInt("number") }
            "rating" -> compareBy { it.optString("rating_imdb").toDoubleOrNull() ?: -1.0 }
            "added" -> compareBy { it.optLong("added") }
            else -> null
        }
        val sorted = by?.let { found.sortedWith(if (q["order"] == "desc") it.reversed() else it) } ?: found
        return pageOf(sorted, q, pageSize)
    }

    private fun pageOf(items: List<JSONObject>, q: Map<String, String>, size: Int): JSONObject {
        val p = (q["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return JSONObject().put("total_items", items.size).put("max_page_items", size).put("cur_page", p)
            .put("data", JSONArray(items.drop((p - 1) * size).take(size)))
    }

    private fun fmt(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** The programme of hour [slot] on [ch], marked archived when aired within the archive window. */
    private fun programme(ch: JSONObject, slot: Long): JSONObject? {
        val titles = ch.optJSONArray("epg") ?: return null
        val start = slot * 3600
        val stop = start + 3600
        val title = titles.getString((slot % titles.length()).toInt())
        val archiveFrom = if (ch.optInt("archive") == 1) now - ch.optInt("tv_archive_duration") * 86400L else Long.MAX_VALUE
        return JSONObject().put("id", "${ch.getInt("id")}$slot").put("ch_id", ch.getInt("id"))
            .put("name", title).put("descr", "$title on ${ch.getString("name")}.")
            .put("time", fmt("yyyy-MM-dd HH:mm:ss").format(start * 1000)).put("time_to", fmt("yyyy-MM-dd HH:mm:ss").format(stop * 1000))
            .put("t_time", fmt("HH:mm").format(start * 1000)).put("t_time_to", fmt("HH:mm").format(stop * 1000))
            .put("start_timestamp", start).put("stop_timestamp", stop).put("duration", 3600)
            .put("mark_archive", if (stop <= now && start >= archiveFrom) 1 else 0)
    }

    /** /stream/NAME.ts?play_token=T: the clip, for a token this portal handed out and a MAG player. */
    private fun stream(ex: HttpExchange) {
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        ex.requestHeaders.forEach { (k, v) -> headers[k] = v.joinToString(",") }
        streams += ex.requestURI.path to headers
        val token = query(ex.requestURI.rawQuery)["play_token"]
        val mag = ex.requestHeaders.getFirst("User-Agent").orEmpty().contains("MAG")
        // Every accepted link gets the same clip.ts bytes whatever stream it names, while a real
        // portal's link leads to that channel's or video's own stream.
        when {
            token == null || token !in playTokens -> send(ex, 403, "text/plain", "Forbidden".toByteArray())
            !mag -> send(ex, 403, "text/plain", "Set-top boxes only".toByteArray())
            else -> send(ex, 200, "video/mp2t", File(dataDir, "clip.ts").readBytes())
        }
    }

    private fun js(ex: HttpExchange, body: Any) =
        send(ex, 200, "application/json", JSONObject().put("js", body).toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
    }
}
