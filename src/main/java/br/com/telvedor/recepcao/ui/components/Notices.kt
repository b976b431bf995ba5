package br.com.telvedor.recepcao.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import br.com.telvedor.recepcao.data.model.AppUpdateInfo
import br.com.telvedor.recepcao.data.model.ThemeMode
import br.com.telvedor.recepcao.ui.screens.AppUiState

/**
 * A card with a title, its lines and up to two actions; the overlays (update, draft, uncheck
 * confirmation) and the messages all use it.
 */
@Composable
fun NoticeCard(
    title: String,
    lines: List<String>,
    confirmLabel: String? = null,
    onConfirm: () -> Unit = {},
    dismissLabel: String,
    onDismiss: () -> Unit,
    error: Boolean = false,
) {
    val colors = if (error) {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    } else {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    }
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = colors) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            lines.forEach { Text(it) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (confirmLabel != null) TextButton(onClick = onConfirm) { Text(confirmLabel) }
                TextButton(onClick = onDismiss) { Text(dismissLabel) }
            }
        }
    }
}

/**
 * The loading bar and the error and success messages. Without onClear (the login screen) the
 * messages stay until the next action replaces them.
 */
@Composable
fun StatusMessages(state: AppUiState, onClear: (() -> Unit)? = null) {
    if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    val messages = listOfNotNull(state.errorMessage, state.statusMessage)
    if (messages.isEmpty()) return
    val error = state.errorMessage != null
    if (onClear != null) {
        NoticeCard(if (error) "Erro" else "Aviso", messages, dismissLabel = "Limpar", onDismiss = onClear, error = error)
    } else {
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.statusMessage?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
    }
}

@Composable
fun UpdateNotice(info: AppUpdateInfo?, onOpenUpdate: (String) -> Unit, onDismissUpdate: () -> Unit) {
    info ?: return
    NoticeCard(
        title = "Atualizacao disponivel",
        lines = listOf(info.message, "Versao ${info.latestVersionName}"),
        confirmLabel = "Abrir",
        onConfirm = { onOpenUpdate(info.apkUrl) },
        dismissLabel = "Dispensar",
        onDismiss = onDismissUpdate,
    )
}

@Composable
fun ActionIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = description) }
}

@Composable
fun ThemeToggle(themeMode: ThemeMode, onToggleTheme: () -> Unit) {
    val icon = if (themeMode == ThemeMode.Dark) Icons.Filled.LightMode else Icons.Filled.DarkMode
    ActionIcon(icon, "Alternar tema", onToggleTheme)
}
