/*
 * Helpers shared by the tests. launch writes the server address into the preferences file the app
 * reads and then starts MainActivity, so the setting has to be in place before the activity
 * starts. waitLoaded polls the Compose tree until loading has settled. TestServer answers
 * bootstrap requests on a free loopback port with whatever status, type, Location and body a test
 * sets. snapshot builds the JSON that both the server and the decode tests use.
 */
package com.daltatra.client

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

// Starts the app as a user would, with its saved server setting pointing at the given address.
fun launch(server: String): ActivityScenario<MainActivity> {
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("connection", Context.MODE_PRIVATE)
        .edit().putString("server", server).commit()
    return ActivityScenario.launch(MainActivity::class.java)
}

// Loading has ended: no progress bar, and either the snapshot or the error card shows.
fun ComposeTestRule.waitLoaded() = waitUntil(20_000) {
    // Both conditions are needed. Before the first frame there is no spinner yet, so the spinner
    // check alone could pass before loading even begins.
    onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() &&
        onAllNodes(hasText("Люди") or hasText("Нет соединения")).fetchSemanticsNodes().isNotEmpty()
}

// The tests' own HTTP server on 127.0.0.1: GET /api/v1/bootstrap answers with what the test sets.
class TestServer : AutoCloseable {
    /**
     * Volatile because the handler runs on the server's thread while tests assign these fields
     * from their own thread.
     */
    @Volatile var status = 200
    @Volatile var type = "application/json"
    @Volatile var location: String? = null
    @Volatile var body = snapshot()
    /**
     * Port 0 lets the system pick a free port, which address reads back; backlog 0 means the
     * default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // HttpServer matches context paths by prefix, and this handler accepts any method.
        createContext("/api/v1/bootstrap") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", type)
            location?.let { exchange.responseHeaders.add("Location", it) }
            // The body is sent even with a 302, and its exact length is declared up front.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val address = "http://127.0.0.1:${http.address.port}"

    /**
     * Stops at once, without waiting for exchanges still in progress.
     */
    override fun close() = http.stop(0)
}

// A snapshot in the shape Api.decode reads, with `items` cameras, events and people.
fun snapshot(people: Int = 12, vehicles: Int = 3, items: Int = 2): String {
    // Calls make with indexes 0 until items.
    fun list(make: (Int) -> JSONObject) = JSONArray(List(items, make))
    return JSONObject()
        .put("mode", "demo").put("notice", "Тестовые данные").put("date", "2026-12-16").put("timezone", "Europe/Moscow")
        .put("traffic", JSONObject().put("totals", JSONObject().put("people", people).put("vehicles", vehicles)))
        .put("cameras", list {
            JSONObject().put("id", "c$it").put("siteId", "site-$it").put("name", "Камера $it").put("zone", "Зона $it")
                .put("status", listOf("confirmed", "offline")[it % 2])
        })
        .put("events", list {
            JSONObject().put("id", "e$it").put("title", "Событие $it").put("occurredAt", "2026-12-16T0$it:00+03:00")
                .put("reviewStatus", listOf("needs_review", "dismissed")[it % 2])
        })
        .put("attendance", JSONObject().put("notice", "Присутствие по проходной").put("rows", list {
            JSONObject().put("personId", "p$it").put("name", "Сотрудник $it").put("department", "Отдел $it")
                .put("presenceMinutes", 255 + it).put("status", listOf("present", "absent")[it % 2])
                .put("issues", JSONArray(List(it) { "Нет отметки входа" }))
        }))
        .toString()
}
