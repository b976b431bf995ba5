package br.com.telvedor.recepcao.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the tab selector as three chips. A tap only reports the tab through onSelectTab, and the
 * highlight follows state.selectedTab.
 */
internal class HomeScreenFilterChips(
    private val state: AppUiState,
    private val onSelectTab: (HomeTab) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // A maxItemsInEachRow of Int.MAX_VALUE sets no count limit on a row, so chips wrap
            // only when the width runs out.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                maxItemsInEachRow = Int.MAX_VALUE,
            ) {
                // The chip labelled "Home" selects HomeTab.Registration.
                FilterChip(
                    selected = state.selectedTab == HomeTab.Registration,
                    onClick = remember(onSelectTab) { { onSelectTab(HomeTab.Registration) } },
                    label = { Text("Home") },
                    leadingIcon = { Icon(Icons.Filled.Home, contentDescription = null) },
                )
                FilterChip(
                    selected = state.selectedTab == HomeTab.Songs,
                    onClick = remember(onSelectTab) { { onSelectTab(HomeTab.Songs) } },
                    label = { Text("Músicas") },
                    leadingIcon = { Icon(Icons.Filled.LibraryMusic, contentDescription = null) },
                )
                FilterChip(
                    selected = state.selectedTab == HomeTab.Groups,
                    onClick = remember(onSelectTab) { { onSelectTab(HomeTab.Groups) } },
                    label = { Text("Grupos salvos") },
                    leadingIcon = { Icon(Icons.Filled.Groups, contentDescription = null) },
                )
            }
        }
    }
}
