/*
 * Checks a user-entered server address, decides whether it points to a local network, and fetches
 * and parses the bootstrap JSON from that server. Every network entry point first calls
 * validateServer, so only host-only HTTPS addresses are accepted, plus HTTP to a few loopback
 * hosts in debug builds. The bootstrap call does blocking I/O on the IO dispatcher, caps the
 * response size, and hands the parsed object to decode, which builds a Bootstrap.
 */
package com.daltatra.client

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * Runs on the IO dispatcher because resolving the host is a blocking DNS lookup. An invalid
     * address throws IllegalArgumentException from validateServer before any lookup is made.
     */
    suspend fun isLocalServer(server: String): Boolean = withContext(Dispatchers.IO) {
        val host = validateServer(server).host
        // Names ending in ".local" and the name "localhost" count as local without any resolution.
        if (host.equals("localhost", true) || host.endsWith(".local", true)) return@withContext true
        // Local when any resolved address is loopback, private, link-local or unique-local (fc00::/7).
        InetAddress.getAllByName(host).any { address ->
            address.isLoopbackAddress || address.isSiteLocalAddress ||
                address.isLinkLocalAddress || (address.address.size == 16 &&
                    (address.address[0].toInt() and 0xFE) == 0xFC)
        }
    }

    fun validateServer(raw: String): URI {
        val uri = URI(raw.trim())
        val noPath = uri.path.isNullOrEmpty() || uri.path == "/"
        if (uri.host.isNullOrBlank() || uri.userInfo != null || uri.query != null ||
            uri.fragment != null || !noPath) {
            throw IllegalArgumentException("Укажите адрес сервера без пути, пароля и параметров.")
        }
        // Plain HTTP is allowed only in debug builds and only for these three hosts. Every other
        // non-HTTPS scheme is refused.
        val localDebug = BuildConfig.DEBUG && uri.scheme == "http" &&
            uri.host in setOf("10.0.2.2", "127.0.0.1", "localhost")
        if (uri.scheme != "https" && !localDebug) {
            throw IllegalArgumentException("Нужен HTTPS. HTTP разрешён только для локальной отладки.")
        }
        return uri
    }

    suspend fun bootstrap(server: String): Bootstrap = withContext(Dispatchers.IO) {
        val connection = validateServer(server).resolve("/api/v1/bootstrap").toURL()
            .openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            // With redirects off, a 3xx reply reaches the status check below and fails there
            // instead of being followed to another host.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != 200) {
                throw IllegalArgumentException("Сервер вернул HTTP ${connection.responseCode}.")
            }
            val type = connection.contentType
            // A prefix match also accepts parameters, such as "application/json; charset=utf-8".
            if (type == null || !type.startsWith("application/json")) {
                throw IllegalArgumentException("Сервер вернул данные неизвестного формата.")
            }
            val body = connection.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream()
                val block = ByteArray(8_192)
                while (true) {
                    val read = stream.read(block)
                    if (read < 0) break
                    // The size is checked before writing, so the buffer never exceeds 5,000,000
                    // bytes. For example, 4,995,000 buffered bytes plus an 8,192-byte block
                    // throws.
                    if (buffer.size() + read > 5_000_000) {
                        throw IllegalArgumentException("Ответ сервера превышает допустимый размер.")
                    }
                    buffer.write(block, 0, read)
                }
                // The body is decoded as UTF-8 whatever charset the header declares.
                String(buffer.toByteArray(), Charsets.UTF_8)
            }
            decode(JSONObject(body))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * getString, getInt and getJSONObject throw JSONException on a missing key or a wrong type.
     * There are no defaults, so any absent field fails the whole decode.
     */
    internal fun decode(root: JSONObject): Bootstrap {
        if (root.getString("mode") != "demo") {
            throw IllegalArgumentException("Эта версия клиента поддерживает только демонстрационный API.")
        }
        val attendance = root.getJSONObject("attendance")
        val traffic = root.getJSONObject("traffic").getJSONObject("totals")
        val cameras = root.getJSONArray("cameras").objects().map { item ->
            Camera(
                item.getString("id"),
                item.getString("siteId"),
                item.getString("name"),
                item.getString("zone"),
                item.getString("status")
            )
        }
        val events = root.getJSONArray("events").objects().map { item ->
            Event(
                item.getString("id"),
                item.getString("title"),
                item.getString("occurredAt"),
                item.getString("reviewStatus")
            )
        }
        // Presence rows sit under attendance, and each row's issues keep their array order.
        val presence = attendance.getJSONArray("rows").objects().map { item ->
            val issues = item.getJSONArray("issues")
            Presence(
                item.getString("personId"),
                item.getString("name"),
                item.getString("department"),
                item.getInt("presenceMinutes"),
                item.getString("status"),
                List(issues.length()) { index -> issues.getString(index) }
            )
        }
        // The arguments are positional and must follow the order of the Bootstrap constructor.
        return Bootstrap(
            root.getString("notice"),
            root.getString("date"),
            root.getString("timezone"),
            cameras,
            events,
            presence,
            attendance.getString("notice"),
            traffic.getInt("people"),
            traffic.getInt("vehicles")
        )
    }
}

/**
 * This throws JSONException if any element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> getJSONObject(index) }
