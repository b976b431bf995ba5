package br.com.telvedor.recepcao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.telvedor.recepcao.ui.components.ActionIcon
import br.com.telvedor.recepcao.ui.components.StatusMessages
import br.com.telvedor.recepcao.ui.components.ThemeToggle
import br.com.telvedor.recepcao.ui.components.UpdateNotice

/**
 * Shown while the device is signed in but not approved: the access state with its operation, and
 * the ways to ask for entry.
 */
@Composable
fun AssociationScreen(
    state: AppUiState,
    onToggleTheme: () -> Unit,
    onOperationCodeChange: (String) -> Unit,
    onScanQr: () -> Unit,
    onSubmitRequest: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onUnlink: () -> Unit,
    onOpenUpdate: (String) -> Unit,
    onDismissUpdate: () -> Unit,
    onClearMessages: () -> Unit,
) {
    val access = state.session?.access
    val operation = access?.request?.operation
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Entrar na operacao", style = MaterialTheme.typography.headlineSmall)
            Row {
                ActionIcon(Icons.Filled.Refresh, "Atualizar", onRefresh)
                ThemeToggle(state.themeMode, onToggleTheme)
                ActionIcon(Icons.Filled.LinkOff, "Desvincular", onUnlink)
                ActionIcon(Icons.AutoMirrored.Filled.Logout, "Sair", onLogout)
            }
        }
        UpdateNotice(state.updateAvailable, onOpenUpdate, onDismissUpdate)
        state.session?.user?.let { Text("${it.name} (${it.email})") }
        Text(
            when (access?.status) {
                "pending" -> "Solicitacao pendente de aprovacao."
                "approved" -> "Aparelho aprovado."
                "revoked" -> "Acesso revogado."
                else -> "Nenhuma solicitacao enviada."
            },
            style = MaterialTheme.typography.titleMedium,
        )
        operation?.let { Text("Operacao: ${it.title} (${it.pairingCode})") }
        OutlinedTextField(
            state.operationCode, onOperationCodeChange, Modifier.fillMaxWidth(),
            label = { Text("Codigo da operacao") }, singleLine = true,
        )
        OutlinedButton(onClick = onScanQr, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
            Text("Ler QR")
        }
        Button(onClick = onSubmitRequest, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Solicitar entrada")
        }
        StatusMessages(state, onClearMessages)
    }
}
