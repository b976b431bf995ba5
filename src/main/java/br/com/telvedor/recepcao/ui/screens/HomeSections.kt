package br.com.telvedor.recepcao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.telvedor.recepcao.ui.components.ChipRow

/**
 * The group form: church, group, pastors and leaders (each list with an "add" button), the voice
 * capture and, while editing, the group's songs and a way to cancel the edit.
 */
@Composable
internal fun RegistrationSection(
    state: AppUiState,
    onChurchNameChange: (String) -> Unit,
    onGroupNameChange: (String) -> Unit,
    onPastorChange: (Int, String) -> Unit,
    onAddPastor: () -> Unit,
    onLeaderChange: (Int, String) -> Unit,
    onAddLeader: () -> Unit,
    onSubmitGroup: () -> Unit,
    onCancelEditGroup: () -> Unit,
    onRemoveSong: (Long, Long) -> Unit,
    onStartAiRecording: () -> Unit,
    onStopAiRecording: () -> Unit,
) {
    val editing = state.editingGroupId != null
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (editing) "Editar grupo" else "Novo grupo", style = MaterialTheme.typography.titleMedium)
        when {
            state.isAiProcessing -> OutlinedButton(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth()) {
                Text("Processando audio...")
            }
            state.isAiRecording -> Button(onClick = onStopAiRecording, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Stop, contentDescription = null)
                Text("Parar gravacao")
            }
            else -> OutlinedButton(onClick = onStartAiRecording, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Mic, contentDescription = null)
                Text("Gravar por voz")
            }
        }
        OutlinedTextField(state.churchName, onChurchNameChange, Modifier.fillMaxWidth(), label = { Text("Igreja") }, singleLine = true)
        OutlinedTextField(state.groupName, onGroupNameChange, Modifier.fillMaxWidth(), label = { Text("Grupo") }, singleLine = true)
        NameFields("Pastor", state.pastorNames, onPastorChange, onAddPastor)
        NameFields("Lider", state.leaderNames, onLeaderChange, onAddLeader)
        Button(onClick = onSubmitGroup, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text(if (editing) "Salvar alteracoes" else "Salvar grupo")
        }
        if (editing) {
            state.groups.find { it.id == state.editingGroupId }?.songs?.forEach { song ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(song.youtubeTitle, Modifier.weight(1f))
                    TextButton(onClick = { onRemoveSong(song.groupId, song.id) }) { Text("Remover") }
                }
            }
            OutlinedButton(onClick = onCancelEditGroup, modifier = Modifier.fillMaxWidth()) { Text("Cancelar edicao") }
        }
    }
}

@Composable
private fun NameFields(label: String, names: List<String>, onChange: (Int, String) -> Unit, onAdd: () -> Unit) {
    names.forEachIndexed { index, name ->
        OutlinedTextField(
            name, { onChange(index, it) }, Modifier.fillMaxWidth(),
            label = { Text("$label ${index + 1}") }, singleLine = true,
        )
    }
    TextButton(onClick = onAdd) { Text("Adicionar ${label.lowercase()}") }
}

/**
 * Attaches a YouTube link to the chosen group; a link received by sharing arrives prefilled with
 * its notice.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SongsSection(
    state: AppUiState,
    onSongUrlChange: (String) -> Unit,
    onSongTitleChange: (String) -> Unit,
    onSelectGroup: (Long) -> Unit,
    onSubmitSong: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Louvor do YouTube", style = MaterialTheme.typography.titleMedium)
        state.sharedLinkMessage?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        if (state.groups.isEmpty()) Text("Nenhum grupo salvo nesta operacao.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.groups.forEach { group ->
                FilterChip(
                    selected = group.id == state.selectedGroupId,
                    onClick = { onSelectGroup(group.id) },
                    label = { Text(group.groupName) },
                )
            }
        }
        OutlinedTextField(state.songUrlInput, onSongUrlChange, Modifier.fillMaxWidth(), label = { Text("Link do YouTube") }, singleLine = true)
        OutlinedTextField(state.songTitleInput, onSongTitleChange, Modifier.fillMaxWidth(), label = { Text("Titulo") }, singleLine = true)
        Button(onClick = onSubmitSong, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) { Text("Associar louvor") }
    }
}

/**
 * Every saved group of the operation, with its songs and checklist flags, and an edit button.
 */
@Composable
internal fun GroupsSection(state: AppUiState, onEditGroup: (Long) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.groups.isEmpty()) Text("Nenhum grupo salvo nesta operacao.")
        state.groups.forEach { group ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(group.groupName, style = MaterialTheme.typography.titleMedium)
                    Text("Igreja: ${group.churchName}")
                    ChipRow("Pastores", group.pastorNames)
                    ChipRow("Lideres", group.leaderNames)
                    group.songs.forEach { Text("Louvor: ${it.youtubeTitle}") }
                    Text(
                        listOf(
                            if (group.presented) "Apresentado" else "Nao apresentado",
                            if (group.opportunityGiven) "Oportunidade dada" else "Sem oportunidade",
                        ).joinToString(" - "),
                    )
                    TextButton(onClick = { onEditGroup(group.id) }) { Text("Editar") }
                }
            }
        }
    }
}
