package com.daltatra.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val RexBackground = Color(0xFF0D1013)
val RexSurface = Color(0xFF1A1F24)
val RexLime = Color(0xFFCAFF6B)

@Composable
fun ConnectionDialog(current: String, dismiss: () -> Unit, save: (String) -> Unit) {
    // Set once from current, so a later change of current does not reset the field.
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
                    // On failure, save is skipped and the exception message, or a generic prompt
                    // if there is none, is shown under the field.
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
                if (BuildConfig.DEBUG) Text("Эмулятор: http://10.0.2.2:8090\nUSB / adb reverse: http://127.0.0.1:8090", style = MaterialTheme.typography.bodySmall)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

/**
 * Unknown codes come back unchanged and show as raw text.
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
