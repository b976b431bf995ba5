/*
 * Draws the home screen's tab selector as a wrapping row of three filter chips, one for each
 * HomeTab value used here. Each chip reads its selected flag from state.selectedTab. A click only
 * reports the tab through onSelectTab, so the highlight moves only when the caller supplies a
 * state with a new selectedTab.
 */
package br.com.telvedor.recepcao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: both the current tab and the reaction to a click come from the
 * constructor.
 */
internal class HomeScreenFilterChips(
    private val state: AppUiState,
    private val onSelectTab: (HomeTab) -> Unit,
) {
    /**
     * FlowRow is marked with ExperimentalLayoutApi, so this opt-in is needed to call it.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // When the row runs out of width, chips wrap onto a new line, with a 10 dp gap between
            // chips and between lines.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon has a null contentDescription because the label text already names the
                // tab for accessibility services.
                FilterChip(
                    selected = state.selectedTab == HomeTab.Registration,
                    onClick = { onSelectTab(HomeTab.Registration) },
                    label = { Text("Home") },
                    leadingIcon = { Icon(Icons.Filled.Home, contentDescription = null) },
                )
                FilterChip(
                    selected = state.selectedTab == HomeTab.Songs,
                    onClick = { onSelectTab(HomeTab.Songs) },
                    label = { Text("Músicas") },
                    leadingIcon = { Icon(Icons.Filled.LibraryMusic, contentDescription = null) },
                )
                FilterChip(
                    selected = state.selectedTab == HomeTab.Groups,
                    onClick = { onSelectTab(HomeTab.Groups) },
                    label = { Text("Grupos salvos") },
                    leadingIcon = { Icon(Icons.Filled.Groups, contentDescription = null) },
                )
            }
        }
    }
}
