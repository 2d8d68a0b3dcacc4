/*
 * Unit tests for the parts of Api that need no screen: checking server addresses, fetching the
 * bootstrap snapshot, decoding it, spotting local hosts, and the statusText labels. The fetch
 * tests run against TestServer instances whose status, content type, Location header and body are
 * changed between calls. refusal turns a failed fetch into its exception message, so the wording
 * users see is compared as well. The decode tests start from snapshot() and change or remove one
 * field at a time.
 */
package com.daltatra.client

import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest {
    /**
     * Returns null when bootstrap succeeds, so an expected message also fails the test if a bad
     * response is wrongly accepted.
     */
    private fun refusal(server: String) = runBlocking { runCatching { Api.bootstrap(server) }.exceptionOrNull()?.message }

    @Test fun validateServerRefusesEachBadFormAndAcceptsHttps() {
        // Refused forms: no scheme, a path, user info, a query, a fragment, and plain HTTP to a
        // public name or a LAN address. A 192.168 address counts as local in isLocalServer but
        // still may not use HTTP here.
        for (bad in listOf(
            "example.com", "https://example.com/api", "https://user@example.com", "https://example.com?x=1",
            "https://example.com#top", "http://example.com", "http://192.168.1.10:8090",
        )) assertThrows(bad, IllegalArgumentException::class.java) { Api.validateServer(bad) }
        // Surrounding spaces and one trailing slash are accepted and trimmed before the host is
        // parsed.
        assertEquals("example.com", Api.validateServer(" https://example.com/ ").host)
        // Plain HTTP passes only for the emulator's host alias, loopback and localhost; each call
        // passes if nothing is thrown.
        for (local in listOf("http://10.0.2.2:8090", "http://127.0.0.1:8090", "http://localhost")) Api.validateServer(local)
    }

    @Test fun bootstrapRefusesRedirectsOtherTypesAndOversizedBodies() = TestServer().use { server ->
        TestServer().use { target ->
            server.status = 302
            // The target would serve a valid snapshot, so the expected HTTP 302 message shows that
            // bootstrap reports the redirect and does not follow it.
            server.location = "${target.address}/api/v1/bootstrap"
            assertEquals("Сервер вернул HTTP 302.", refusal(server.address))
        }
        server.status = 200
        server.type = "text/html"
        assertEquals("Сервер вернул данные неизвестного формата.", refusal(server.address))
        server.type = "application/json; charset=utf-8"
        // 5,000,001 bytes, one over the limit.
        server.body = " ".repeat(5_000_001)
        assertEquals("Ответ сервера превышает допустимый размер.", refusal(server.address))
        // Pads to exactly 5,000,000 bytes. Byte size is used rather than length because each
        // Cyrillic letter takes two bytes in UTF-8. This body passes, so the limit is inclusive.
        server.body = snapshot().let { it + " ".repeat(5_000_000 - it.toByteArray().size) }
        assertEquals(12, runBlocking { Api.bootstrap(server.address) }.peopleCount)
    }

    @Test fun decodeReadsEachListAndRefusesOtherModesAndBadFields() {
        val data = Api.decode(JSONObject(snapshot()))
        // Index 1 takes each list's second status (offline, dismissed, absent), 255 + 1 = 256
        // minutes, and one issue.
        assertEquals(Camera("c1", "site-1", "Камера 1", "Зона 1", "offline"), data.cameras[1])
        assertEquals(Event("e1", "Событие 1", "2026-12-16T01:00+03:00", "dismissed"), data.events[1])
        assertEquals(Presence("p1", "Сотрудник 1", "Отдел 1", 256, "absent", listOf("Нет отметки входа")), data.presence[1])
        assertEquals(listOf("Присутствие по проходной", 12, 3), listOf(data.presenceNotice, data.peopleCount, data.vehicleCount))
        // Any mode other than the snapshot's "demo" is refused.
        assertThrows(IllegalArgumentException::class.java) { Api.decode(JSONObject(snapshot()).put("mode", "live")) }
        // A missing or mistyped required field throws org.json's exception; it is not replaced by
        // a default.
        assertThrows(JSONException::class.java) { Api.decode(JSONObject(snapshot()).apply { remove("timezone") }) }
        assertThrows(JSONException::class.java) { Api.decode(JSONObject(snapshot()).put("cameras", "none")) }
    }

    @Test fun isLocalServerTellsLocalAddressesFromPublicOnes() = runBlocking {
        for (local in listOf(
            "http://localhost:8090", "https://camera.local", "http://127.0.0.1:8090",
            "https://192.168.1.20", "https://169.254.10.1", "https://[fd12::1]",
        )) assertTrue(local, Api.isLocalServer(local))
        assertFalse(Api.isLocalServer("https://203.0.113.5"))
    }

    /**
     * pending and needs_review share one label. An unknown code such as offline is returned
     * unchanged.
     */
    @Test fun statusTextLabelsKnownCodesAndKeepsUnknownOnes() {
        assertEquals(
            listOf("Подтверждено", "На объекте", "Требует проверки", "Требует проверки", "Нет проходов", "Отклонено", "Интервал закрыт", "offline"),
            listOf("confirmed", "present", "pending", "needs_review", "absent", "dismissed", "completed", "offline").map(::statusText),
        )
    }
}
