/*
 * Picks which home-screen section to draw from state.selectedTab and passes that section the
 * shared state plus only the callbacks it uses. The class has no logic of its own: every
 * constructor lambda is forwarded unchanged. What typing, adding, submitting or recording does is
 * therefore decided by whoever supplies these lambdas and by the three section composables.
 */
package br.com.telvedor.recepcao.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Takes the callbacks for all three tabs up front, though each composition forwards only the
 * subset for the visible tab.
 */
internal class HomeScreenTabSection(
    private val state: AppUiState,
    private val onChurchNameChange: (String) -> Unit,
    private val onGroupNameChange: (String) -> Unit,
    private val onPastorChange: (Int, String) -> Unit,
    private val onAddPastor: () -> Unit,
    private val onLeaderChange: (Int, String) -> Unit,
    private val onAddLeader: () -> Unit,
    private val onSubmitGroup: () -> Unit,
    private val onCancelEditGroup: () -> Unit,
    private val onRemoveSong: (Long, Long) -> Unit,
    private val onStartAiRecording: () -> Unit,
    private val onStopAiRecording: () -> Unit,
    private val onSongUrlChange: (String) -> Unit,
    private val onSongTitleChange: (String) -> Unit,
    private val onSelectGroup: (Long) -> Unit,
    private val onSubmitSong: () -> Unit,
    private val onEditGroup: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // One section is emitted for the selected tab, so switching tabs replaces this item's
            // content rather than stacking sections.
            when (state.selectedTab) {
                // Besides the group-form callbacks, Registration gets onRemoveSong and the
                // onStartAiRecording/onStopAiRecording pair, so those actions are reachable only
                // on this tab.
                HomeTab.Registration -> RegistrationSection(
                    state = state,
                    onChurchNameChange = onChurchNameChange,
                    onGroupNameChange = onGroupNameChange,
                    onPastorChange = onPastorChange,
                    onAddPastor = onAddPastor,
                    onLeaderChange = onLeaderChange,
                    onAddLeader = onAddLeader,
                    onSubmitGroup = onSubmitGroup,
                    onCancelEditGroup = onCancelEditGroup,
                    onRemoveSong = onRemoveSong,
                    onStartAiRecording = onStartAiRecording,
                    onStopAiRecording = onStopAiRecording,
                )

                // Songs gets onSelectGroup, which takes a Long, together with the URL and title
                // edits and onSubmitSong.
                HomeTab.Songs -> SongsSection(
                    state = state,
                    onSongUrlChange = onSongUrlChange,
                    onSongTitleChange = onSongTitleChange,
                    onSelectGroup = onSelectGroup,
                    onSubmitSong = onSubmitSong,
                )

                // Groups gets only onEditGroup, which takes a Long; nothing in this class changes
                // selectedTab in response.
                HomeTab.Groups -> GroupsSection(
                    state = state,
                    onEditGroup = onEditGroup,
                )
            }
        }
    }
}
