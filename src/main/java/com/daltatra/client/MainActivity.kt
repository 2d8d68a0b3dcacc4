/*
 * Hosts the client's Compose screen. The activity reads the saved server address and loads
 * bootstrap data from it through Api each time the address or a revision counter changes. It
 * passes the result, loading flag and error to ClientScreen. Saving in ConnectionDialog stores the
 * address in preferences and bumps the revision, which restarts the load. On SDK 37 and above, a
 * local server needs the local network permission first, and granting it also bumps the revision.
 */
package com.daltatra.client

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("connection", MODE_PRIVATE)
        setContent {
            // Uses the saved address, or else the build's default, or else an empty string; an
            // empty address opens the dialog and skips loading.
            var server by remember { mutableStateOf(preferences.getString("server", BuildConfig.DEFAULT_SERVER) ?: "") }
            var revision by remember { mutableIntStateOf(0) }
            var data by remember { mutableStateOf<Bootstrap?>(null) }
            var error by remember { mutableStateOf<String?>(null) }
            var loading by remember { mutableStateOf(false) }
            // Counts effect runs so that a cancelled older run cannot clear the loading flag that
            // a newer run has set.
            var requestGeneration by remember { mutableIntStateOf(0) }
            var settings by remember { mutableStateOf(server.isBlank()) }
            val localNetworkPermission = "android.permission.ACCESS_LOCAL_NETWORK"
            val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) {
                    // Bumping revision re-keys the LaunchedEffect, so the load is retried now that
                    // the permission is held.
                    revision++
                } else {
                    error = "Доступ к локальной сети не разрешён. Разрешите его в настройках приложения и повторите подключение."
                }
            }

            // A change to either key cancels the running block and starts a new one with fresh
            // state.
            LaunchedEffect(server, revision) {
                // Example: run 1 sets generation 1; a refresh cancels it and run 2 sets
                // requestGeneration to 2; run 1's finally then sees 1 ≠ 2 and leaves loading as
                // run 2 set it.
                val generation = ++requestGeneration
                data = null
                error = null
                // With a blank address, data and error stay null and no request is made.
                if (server.isBlank()) return@LaunchedEffect
                loading = true
                try {
                    if (
                        Build.VERSION.SDK_INT >= 37 &&
                        checkSelfPermission(localNetworkPermission) != PackageManager.PERMISSION_GRANTED &&
                        Api.isLocalServer(server)
                    ) {
                        // This run ends here without a request, so loading is cleared first; the
                        // permission result decides whether a new run starts.
                        loading = false
                        permissionLauncher.launch(localNetworkPermission)
                        return@LaunchedEffect
                    }
                    data = Api.bootstrap(server)
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation by a newer key is not shown as an error
                    // message.
                    throw e
                } catch (e: Exception) {
                    error = e.message ?: "Не удалось получить данные."
                } finally {
                    // Only the most recent request may clear the loading flag.
                    if (generation == requestGeneration) loading = false
                }
            }

            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = rexLime,
                    onPrimary = rexBackground,
                    background = rexBackground,
                    surface = rexSurface,
                ),
            ) {
                Surface(Modifier.fillMaxSize(), color = rexBackground) {
                    ClientScreen(data, loading, error, { revision++ }, { settings = true })
                }
                if (settings) {
                    ConnectionDialog(
                        current = server,
                        dismiss = { settings = false },
                        save = {
                            preferences.edit { putString("server", it) }
                            server = it
                            revision++
                            settings = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Shared palette; the theme below maps these to primary, background and surface roles.
 */
val rexBackground = Color(0xFF0D1013)
val rexSurface = Color(0xFF1A1F24)
val rexLime = Color(0xFFCAFF6B)

@Composable
fun ConnectionDialog(current: String, dismiss: () -> Unit, save: (String) -> Unit) {
    // Seeded from current only when the dialog enters composition; closing it removes it, so each
    // opening starts from the saved address.
    var value by remember { mutableStateOf(current) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                try {
                    Api.validateServer(value)
                    save(value.trim().trimEnd('/'))
                } catch (e: Exception) {
                    // The dialog stays open and shows the validation message, falling back to a
                    // generic hint when there is none.
                    error = e.message ?: "Проверьте адрес."
                }
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Назад") } },
        title = { Text("Сервер daltaTra") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Адрес API. В этой версии доступны только демонстрационные данные.")
                OutlinedTextField(value, { value = it }, label = { Text("Адрес сервера") }, singleLine = true)
                // Sample addresses are shown only in debug builds.
                if (BuildConfig.DEBUG) Text("Эмулятор: http://10.0.2.2:8090\nUSB / adb reverse: http://127.0.0.1:8090", style = MaterialTheme.typography.bodySmall)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

/**
 * "pending" and "needs_review" share one label, and any unknown status code is shown unchanged.
 */
fun statusText(status: String): String = when (status) {
    "confirmed" -> "Подтверждено"
    "present" -> "На объекте"
    "pending", "needs_review" -> "Требует проверки"
    "absent" -> "Нет проходов"
    "dismissed" -> "Отклонено"
    "completed" -> "Интервал закрыт"
    else -> status
}
