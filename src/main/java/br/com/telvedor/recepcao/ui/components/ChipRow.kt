package br.com.telvedor.recepcao.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Shows a label followed by one chip per name. The chips only display names, so their click is
 * ChipRowEmptyAction.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipRow(label: String, names: List<String>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("$label:")
        names.forEach { name -> AssistChip(onClick = ChipRowEmptyAction, label = { Text(name) }) }
    }
}
