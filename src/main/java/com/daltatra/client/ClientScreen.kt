/*
 * Renders the client's only screen from a Bootstrap snapshot and the loading and error flags
 * passed in by the caller, who also owns the reload and configure actions. A saved page index,
 * changed through the bottom navigation bar, picks which list fills the scrolling column: cameras,
 * events or presence. The header, status rows, people and vehicle metrics and the refresh button
 * appear on every page. Each list entry goes through ItemCard, which shows a title, a detail line,
 * a status from statusText and any issues. An empty list is replaced by an InfoCard message.
 */
package com.daltatra.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ClientScreen(data: Bootstrap?, loading: Boolean, error: String?, reload: () -> Unit, configure: () -> Unit) {
    // rememberSaveable keeps the selected tab across configuration changes; the index reads pages,
    // the icon list and the when branches below, so all three must keep the same three entries in
    // the same order.
    var page by rememberSaveable { mutableIntStateOf(0) }
    val pages = listOf("Камеры", "События", "Присутствие")
    // safeDrawingPadding keeps the header and navigation bar clear of system bars and display
    // cutouts.
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text("daltaTra", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("DEMO / MOBILE", color = rexLime, style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onClick = configure) { Text("Подключение") }
        }
        // weight(1f) gives the list all height left between the header and the NavigationBar, so
        // the bar stays at the bottom while the list scrolls.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // pages[page] relies on page staying within 0..2, and only the NavigationBar
                // onClick writes it, using indices taken from pages.
                Text(pages[page], style = MaterialTheme.typography.headlineLarge)
                Text("Видеопотоки и биометрия не подключены", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Loading, error and data are checked separately, so a progress bar, an error card and
            // earlier data can all show at once, for example while a reload runs after a failure.
            if (loading) {
                item { LinearProgressIndicator(Modifier.fillMaxWidth(), color = rexLime) }
            }
            error?.let {
                item {
                    InfoCard("Нет соединения", it)
                    Button(onClick = reload) { Text("Повторить") }
                }
            }
            // The setup button appears only when nothing is loading, no data exists and no error
            // is set.
            if (!loading && data == null && error == null) {
                item { Button(onClick = configure) { Text("Настроить сервер") } }
            }
            data?.let { snapshot ->
                item {
                    Text("${snapshot.date} · ${snapshot.timezone}", style = MaterialTheme.typography.labelMedium)
                    Text(snapshot.notice, style = MaterialTheme.typography.bodySmall)
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        Metric("Люди", snapshot.peopleCount, Modifier.weight(1f))
                        Metric("Транспорт", snapshot.vehicleCount, Modifier.weight(1f))
                    }
                }
                // The when has no else, so an index outside 0..2 would show only the date line,
                // metrics and refresh button.
                when (page) {
                    // Item keys are camera ids, and LazyColumn rejects duplicate keys, so the
                    // server's ids must be unique within each list; the same holds for event ids
                    // and personId below.
                    0 -> if (snapshot.cameras.isEmpty()) item { InfoCard("Камеры не найдены", "Сервер вернул пустой список устройств.") }
                        else items(snapshot.cameras, key = { it.id }) { camera ->
                            CameraCard(camera = camera, modifier = Modifier.fillMaxWidth())
                        }
                    1 -> if (snapshot.events.isEmpty()) item { InfoCard("Событий нет", "Сервер вернул пустой список событий.") }
                        else items(snapshot.events, key = { it.id }) { event ->
                            EventCard(event)
                        }
                    // presenceNotice is shown above the presence list even when that list is
                    // empty.
                    2 -> {
                        item { Text(snapshot.presenceNotice, style = MaterialTheme.typography.bodySmall) }
                        if (snapshot.presence.isEmpty()) item { InfoCard("Присутствие неизвестно", "Сервер вернул пустой список присутствия.") }
                        else items(snapshot.presence, key = { it.personId }) { person ->
                            PresenceRow(person)
                        }
                    }
                }
                // The refresh button at the end of the list calls the same reload as the retry
                // button in the error card.
                item { OutlinedButton(onClick = reload, modifier = Modifier.fillMaxWidth()) { Text("Обновить") } }
            }
        }
        NavigationBar {
            // Each icon is taken by the same index from a parallel three-symbol list, so adding a
            // page means adding a symbol there too.
            pages.forEachIndexed { index, title -> NavigationBarItem(
                selected = page == index,
                onClick = { page = index },
                icon = { Text(listOf("◉", "≡", "◷")[index]) },
                label = { Text(title) },
            ) }
        }
    }
}

/**
 * Message card for errors and empty lists, with the title above a muted body.
 */
@Composable
private fun InfoCard(title: String, body: String) = Card(
    Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = rexSurface)
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The caller supplies the weight, so the two metrics share the row equally.
 */
@Composable
private fun Metric(label: String, count: Int, modifier: Modifier) = Card(
    modifier, colors = CardDefaults.cardColors(containerColor = rexSurface)
) {
    Column(Modifier.padding(18.dp)) {
        Text(count.toString(), color = rexLime, style = MaterialTheme.typography.headlineMedium)
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun CameraCard(camera: Camera, modifier: Modifier) =
    ItemCard(camera.name, "${camera.zone} · ${camera.siteId}", camera.status, modifier)

// occurredAt shows as the server sent it: Event keeps it unparsed.
@Composable
private fun EventCard(event: Event) = ItemCard(event.title, event.occurredAt, event.reviewStatus)

/**
 * presenceMinutes is split by integer division and remainder, so 135 becomes "2 ч 15 мин". A
 * negative value gives negative parts, because Kotlin's / and % round toward zero.
 */
@Composable
private fun PresenceRow(person: Presence) = ItemCard(
    person.name,
    "${person.department} · ${person.presenceMinutes / 60} ч ${person.presenceMinutes % 60} мин",
    person.status,
    issues = person.issues,
)

// A list item: its title, a secondary line, the status label from statusText and any issues.
@Composable
private fun ItemCard(
    title: String,
    detail: String,
    status: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    issues: List<String> = emptyList(),
) = Card(modifier, colors = CardDefaults.cardColors(containerColor = rexSurface)) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(statusText(status), color = rexLime, style = MaterialTheme.typography.labelMedium)
        // The issues line is drawn only when there is at least one issue. Issues are joined with
        // commas and shown in the error colour.
        if (issues.isNotEmpty()) {
            Text(issues.joinToString(", "), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
