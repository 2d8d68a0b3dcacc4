/*
 * UI tests that start MainActivity with a TestServer address saved as its connection setting, wait
 * for loading to end, and then check the camera, event and presence tabs, refresh, retry after an
 * error, and the connection dialog. Each test gets its own server, which stop closes afterwards.
 * The server's fields can be changed in the middle of a test, so the next load sees new data.
 * shows scrolls the one scrollable list to each text, which proves every item can be reached by
 * scrolling, not just that it was composed.
 */
package com.daltatra.client

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, because launch starts the activity through ActivityScenario and not through
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TestServer()
    /**
     * Reads the same file and key that launch writes, fresh on each access, so tests see what the
     * dialog actually stored.
     */
    private val saved get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("connection", Context.MODE_PRIVATE).getString("server", null)

    @After fun stop() = server.close()

    // Scrolls the list to each text as a user would; fails when one is not there.
    private fun shows(vararg texts: String) = texts.forEach {
        // onNode fails if no node, or more than one node, can scroll, so this also checks that the
        // screen has a single list.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
    }

    /**
     * Requiring a click action picks the tab or button rather than another node with the same
     * text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    // Waits until the list can be scrolled to the text, wherever a reload left the scroll position.
    private fun waitFor(text: String) = compose.waitUntil(20_000) { runCatching { shows(text) }.isSuccess }

    @Test fun startLoadsTheSavedServersSnapshot() {
        server.body = snapshot(people = 17, vehicles = 5)
        launch(server.address).onActivity { assertEquals(R.drawable.ic_launcher, it.applicationInfo.icon) }
        compose.waitLoaded()
        compose.onNodeWithText("daltaTra").assertExists()
        compose.onNodeWithText("DEMO / MOBILE").assertExists()
        // The notice, date with time zone, and the people and vehicle totals set above all come
        // from the snapshot.
        shows("Камеры", "2026-12-16 · Europe/Moscow", "Тестовые данные", "Люди", "17", "Транспорт", "5")
    }

    @Test fun camerasPageShowsEachCamera() {
        launch(server.address)
        compose.waitLoaded()
        // The subtitle joins zone and siteId. confirmed gets a label, but offline has none, so it
        // shows raw.
        shows("Камера 0", "Зона 0 · site-0", "Подтверждено", "Камера 1", "Зона 1 · site-1", "offline")
    }

    @Test fun eventsTabShowsEachEvent() {
        launch(server.address)
        compose.waitLoaded()
        click("События")
        // The event time is shown exactly as received, without reformatting.
        shows("Событие 0", "2026-12-16T00:00+03:00", "Требует проверки", "Событие 1", "Отклонено")
    }

    @Test fun presenceTabShowsNoticeAndEachPerson() {
        launch(server.address)
        compose.waitLoaded()
        click("Присутствие")
        // 255 minutes is 4 h 15 min. Person 1 has 256 minutes and is the only one with an issue
        // line.
        shows("Присутствие по проходной", "Сотрудник 0", "Отдел 0 · 4 ч 15 мин", "На объекте")
        shows("Сотрудник 1", "Отдел 1 · 4 ч 16 мин", "Нет проходов", "Нет отметки входа")
    }

    @Test fun emptyListsShowTheirCards() {
        server.body = snapshot(items = 0)
        launch(server.address)
        compose.waitLoaded()
        shows("Камеры не найдены")
        click("События")
        shows("Событий нет")
        click("Присутствие")
        // With no items, each tab shows its empty card, while the attendance notice still shows.
        shows("Присутствие по проходной", "Присутствие неизвестно")
    }

    @Test fun refreshShowsTheNewSnapshot() {
        launch(server.address)
        compose.waitLoaded()
        // Changed after the first load, so 40 can only appear if the button fetches again.
        server.body = snapshot(people = 40, vehicles = 9)
        // Scrolls the button into view first; the click alone would not scroll to it.
        shows("Обновить")
        click("Обновить")
        // The reload is asynchronous and may move the list, so this polls instead of asserting
        // once.
        waitFor("40")
        shows("9")
    }

    @Test fun errorShowsTheCardAndRetryLoads() {
        server.status = 500
        launch(server.address)
        compose.waitLoaded()
        // waitLoaded accepts the error card too. The card carries the exception message from Api.
        shows("Нет соединения", "Сервер вернул HTTP 500.")
        server.status = 200
        click("Повторить")
        // 12 is snapshot's default people count, so seeing it means the retry fetched the snapshot
        // and decoded it.
        waitFor("12")
    }

    @Test fun connectionDialogChecksSavesAndReloads() {
        launch(server.address)
        compose.waitLoaded()
        click("Подключение")
        val field = compose.onNode(hasSetTextAction())
        field.assert(hasText(server.address))
        field.performTextReplacement("http://example.com")
        click("Сохранить")
        compose.onNodeWithText("Нужен HTTPS. HTTP разрешён только для локальной отладки.").assertExists()
        // The refused address is never written, so checking happens before saving.
        assertEquals(server.address, saved)
        TestServer().use { second ->
            second.body = snapshot(people = 77)
            field.performTextReplacement(" ${second.address}/ ")
            click("Сохранить")
            waitFor("77")
            compose.onNodeWithText("Сервер daltaTra").assertDoesNotExist()
            // The spaces and trailing slash typed above are gone from the saved value.
            assertEquals(second.address, saved)
            click("Подключение")
            compose.onNode(hasSetTextAction()).performTextReplacement("https://example.com")
            // Back drops the typed address: nothing is saved, and the dialog closes.
            click("Назад")
            compose.onNodeWithText("Сервер daltaTra").assertDoesNotExist()
            assertEquals(second.address, saved)
        }
    }

    @Test fun blankServerOpensTheDialogAtStart() {
        launch("")
        // A blank setting opens the dialog at once, without any load, so there is no waitLoaded
        // here. After Back, a setup button reopens it.
        compose.onNodeWithText("Сервер daltaTra").assertExists()
        click("Назад")
        shows("Настроить сервер")
        click("Настроить сервер")
        compose.onNodeWithText("Сервер daltaTra").assertExists()
    }
}
