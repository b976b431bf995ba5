/*
 * Keeps all of the app's screen state in one immutable AppUiState held in a MutableStateFlow and
 * exposes it read-only as uiState. UI events call its methods, which either copy a field into the
 * state at once or launch a viewModelScope coroutine that calls AppRepository and writes back
 * either the result or an error message. Most server actions follow the same pattern: check for a
 * token (and for approval where required), set isLoading and clear messages, run the call inside
 * runCatching, update the state, then call sync() to reload the session and groups. The starting
 * state comes from the repository's stored theme, portal URL, token and installation id. The
 * guards require this order: log in, join an operation and get approved, then work with groups,
 * songs and checklists.
 */
package br.com.telvedor.recepcao

import android.app.Application
import android.os.Build
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.telvedor.recepcao.data.model.ThemeMode
import br.com.telvedor.recepcao.data.repository.AppRepository
import br.com.telvedor.recepcao.ui.screens.AppUiState
import br.com.telvedor.recepcao.ui.screens.AuthMode
import br.com.telvedor.recepcao.ui.screens.HomeTab
import br.com.telvedor.recepcao.ui.screens.PendingChecklistUncheck
import br.com.telvedor.recepcao.util.OperationCodeParser
import br.com.telvedor.recepcao.util.YouTubeShareParser
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the application context rather than an activity, so the repository keeps no
     * activity reference while the view model lives.
     */
    private val repository = AppRepository(application.applicationContext)

    /**
     * Read once and reused both in the initial state and in every register and login call.
     */
    private val installationId = repository.installationId()

    /**
     * Filled synchronously from stored values, so a token saved in an earlier run is already
     * present when init runs.
     */
    private val _uiState = MutableStateFlow(
        AppUiState(
            themeMode = repository.loadThemeMode(),
            portalBaseUrl = repository.portalBaseUrl(),
            authToken = repository.loadAuthToken(),
            installationId = installationId,
        ),
    )
    /**
     * Read-only view for the UI; every write goes through _uiState.update, which applies its
     * lambda to the latest value, so coroutines finishing at the same time don't overwrite each
     * other's fields.
     */
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    init {
        checkForUpdate()
        // A sync runs at startup only when a stored token exists, so a logged-out launch makes no
        // session calls here.
        if (_uiState.value.authToken != null) {
            sync()
        }
    }

    fun toggleTheme() {
        // Dark becomes Light, and any other value becomes Dark.
        val nextTheme = if (_uiState.value.themeMode == ThemeMode.Dark) ThemeMode.Light else ThemeMode.Dark
        // Saved under the current session email, which is null when logged out; login and sync
        // later reload the theme stored for the user's email.
        repository.saveThemeMode(nextTheme, _uiState.value.session?.user?.email)
        _uiState.update { it.copy(themeMode = nextTheme) }
    }

    fun switchAuthMode(mode: AuthMode) {
        _uiState.update { it.copy(authMode = mode) }
    }

    fun updateDisplayName(value: String) = _uiState.update { it.copy(displayName = value) }

    fun updateEmail(value: String) = _uiState.update { it.copy(email = value) }

    fun updatePassword(value: String) = _uiState.update { it.copy(password = value) }

    fun updatePasswordConfirm(value: String) = _uiState.update { it.copy(passwordConfirm = value) }

    /**
     * Uppercased with Locale.ROOT, so "abc12" becomes "ABC12" whatever the device locale is.
     */
    fun updateOperationCode(value: String) = _uiState.update { it.copy(operationCode = value.uppercase(Locale.ROOT)) }

    fun updateChurchName(value: String) = _uiState.update { it.copy(churchName = value) }

    fun updateGroupName(value: String) = _uiState.update { it.copy(groupName = value) }

    fun updateSongUrl(value: String) = _uiState.update { it.copy(songUrlInput = value) }

    fun updateSongTitle(value: String) = _uiState.update { it.copy(songTitleInput = value) }

    fun selectTab(tab: HomeTab) = _uiState.update { it.copy(selectedTab = tab) }

    fun selectGroup(groupId: Long) = _uiState.update { it.copy(selectedGroupId = groupId) }

    fun dismissUpdate() = _uiState.update { it.copy(updateAvailable = null) }

    fun openChecklist() = _uiState.update { it.copy(showChecklist = true) }

    /**
     * Closing also drops any pending uncheck, so a later confirm finds nothing to act on.
     */
    fun closeChecklist() = _uiState.update { it.copy(showChecklist = false, pendingChecklistUncheck = null) }

    fun cancelChecklistUncheck() = _uiState.update { it.copy(pendingChecklistUncheck = null) }

    /**
     * Starting or stopping a recording clears both the error and status messages.
     */
    fun setAiRecording(recording: Boolean) = _uiState.update {
        it.copy(isAiRecording = recording, errorMessage = null, statusMessage = null)
    }

    fun clearMessages() = _uiState.update { it.copy(errorMessage = null, statusMessage = null) }

    fun showError(message: String) = _uiState.update { it.copy(errorMessage = message) }

    fun checkForUpdate() {
        // Any failure is swallowed by runCatching and leaves the state unchanged.
        viewModelScope.launch {
            runCatching { repository.fetchAppVersion() }.onSuccess { info ->
                if (info.latestVersionCode > 10 && info.apkUrl.isNotBlank()) {
                    _uiState.update { it.copy(updateAvailable = info) }
                }
            }
        }
    }

    fun updatePastor(index: Int, value: String) {
        // Replaces only the entry at index; e.g. ["A","B"] with index 1 and "C" gives ["A","C"];
        // an index outside the list leaves it unchanged.
        _uiState.update { state ->
            val updated = state.pastorNames.mapIndexed { i, name -> if (i == index) value else name }
            state.copy(pastorNames = updated)
        }
    }

    fun addPastorField() {
        // Adds an empty field; blank entries are dropped again when the group is submitted.
        _uiState.update { it.copy(pastorNames = it.pastorNames + "") }
    }

    fun updateLeader(index: Int, value: String) {
        // Same index-replacement rule as updatePastor, applied to the leader list.
        _uiState.update { state ->
            val updated = state.leaderNames.mapIndexed { i, name -> if (i == index) value else name }
            state.copy(leaderNames = updated)
        }
    }

    fun addLeaderField() {
        _uiState.update { it.copy(leaderNames = it.leaderNames + "") }
    }

    fun submitAuth() {
        // All checks run on one snapshot before launching, and their order decides which message
        // the user sees first.
        val snapshot = _uiState.value
        val email = snapshot.email.trim().lowercase(Locale.ROOT)
        val password = snapshot.password

        if (email.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Informe e-mail e senha.") }
            return
        }

        // The name check and the password-match check apply only in Register mode.
        if (snapshot.authMode == AuthMode.Register && snapshot.displayName.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Informe seu nome para criar a conta.") }
            return
        }

        if (snapshot.authMode == AuthMode.Register && snapshot.password != snapshot.passwordConfirm) {
            _uiState.update { it.copy(errorMessage = "As senhas nao conferem.") }
            return
        }

        // Format is checked on the trimmed, lowercased email, after the checks above have passed.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _uiState.update { it.copy(errorMessage = "Informe um e-mail valido.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, statusMessage = null) }

            val result = runCatching {
                // The branch and the success message both come from the snapshot, so switching
                // auth mode while a request is running doesn't change them.
                if (snapshot.authMode == AuthMode.Register) {
                    repository.register(
                        name = snapshot.displayName.trim(),
                        email = email,
                        password = password,
                        installationId = installationId,
                        deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                    )
                } else {
                    repository.login(
                        email = email,
                        password = password,
                        installationId = installationId,
                        deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                    )
                }
            }

            result.onSuccess { auth ->
                val userTheme = repository.loadThemeMode(auth.session.user.email)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = if (snapshot.authMode == AuthMode.Register) {
                            "Conta criada. Agora solicite entrada na operacao."
                        } else {
                            "Login realizado. Agora solicite entrada na operacao."
                        },
                        themeMode = userTheme,
                        authToken = auth.token,
                        email = email,
                        password = "",
                        passwordConfirm = "",
                        session = auth.session,
                    )
                }
                // Runs after authToken is written to the state, because sync reads the token from
                // _uiState and would otherwise return at once.
                sync()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Falha no login.",
                    )
                }
            }
        }
    }

    fun submitOperationRequest() {
        // With no token this does nothing and shows no message.
        val token = _uiState.value.authToken ?: return
        val code = _uiState.value.operationCode.trim()

        if (code.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Informe ou escaneie o codigo da operacao.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, statusMessage = null) }

            // The returned access replaces the session's access only when a session exists; a null
            // session stays null.
            val result = runCatching { repository.requestJoin(token, code) }
            result.onSuccess { access ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = if (access.status == "approved") {
                            "Aparelho aprovado na operacao."
                        } else {
                            "Solicitacao enviada. Aguarde aprovacao do admin no portal."
                        },
                        session = it.session?.copy(access = access),
                    )
                }
                sync()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Falha ao solicitar entrada.",
                    )
                }
            }
        }
    }

    fun sync() {
        // The token is read before launching; a missing token makes this a no-op.
        val token = _uiState.value.authToken ?: return

        viewModelScope.launch {
            val result = runCatching {
                // The two calls run one after the other inside one runCatching, so if either fails
                // neither result is applied.
                val session = repository.fetchSession(token)
                val current = repository.fetchCurrent(token)
                Pair(session, current)
            }

            result.onSuccess { (session, current) ->
                val userTheme = repository.loadThemeMode(session.user.email)
                // The previous selection is kept if its id is still among the fetched groups;
                // otherwise the first group's id is used, or null when the list is empty.
                val currentSelectedId = _uiState.value.selectedGroupId
                val hasSelection = current.groups.any { group -> group.id == currentSelectedId }
                // Groups are shown only while access status is "approved"; any other status
                // empties the list.
                _uiState.update {
                    it.copy(
                        errorMessage = null,
                        themeMode = userTheme,
                        email = session.user.email,
                        session = session,
                        groups = if (session.access.status == "approved") current.groups else emptyList(),
                        selectedGroupId = if (hasSelection) currentSelectedId else current.groups.firstOrNull()?.id,
                    )
                }
            }.onFailure { error ->
                if ((error.message ?: "").contains("401")) {
                    repository.clearAuth()
                }
                // A message containing "expirada" drops the token, session and groups, returning
                // the UI to the logged-out state; any other failure keeps them and only shows the
                // message.
                _uiState.update {
                    it.copy(
                        errorMessage = error.message ?: "Nao foi possivel atualizar os dados.",
                        authToken = if ((error.message ?: "").contains("expirada")) null else it.authToken,
                        session = if ((error.message ?: "").contains("expirada")) null else it.session,
                        groups = if ((error.message ?: "").contains("expirada")) emptyList() else it.groups,
                    )
                }
            }
        }
    }

    fun submitGroup() {
        val snapshot = _uiState.value
        val token = snapshot.authToken ?: return

        // Group edits need both a token and an approved access status.
        if (snapshot.session?.access?.status != "approved") {
            _uiState.update { it.copy(errorMessage = "Este aparelho ainda nao foi aprovado em uma operacao.") }
            return
        }

        // Entries are trimmed and blanks removed, so ["  Ana ", "", " "] becomes ["Ana"].
        val pastorNames = snapshot.pastorNames.map { it.trim() }.filter { it.isNotBlank() }
        val leaderNames = snapshot.leaderNames.map { it.trim() }.filter { it.isNotBlank() }

        // Church, group and at least one non-blank leader are required; pastors may be empty after
        // filtering.
        if (snapshot.churchName.isBlank() || snapshot.groupName.isBlank() || leaderNames.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Informe a igreja, o grupo e pelo menos um lider.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, statusMessage = null) }

            // A non-null editingGroupId, set by startEditGroup, selects the update call instead of
            // create.
            val editingId = snapshot.editingGroupId
            val result = runCatching {
                if (editingId != null) {
                    repository.updateGroup(
                        token = token,
                        groupId = editingId,
                        churchName = snapshot.churchName.trim(),
                        pastorNames = pastorNames,
                        groupName = snapshot.groupName.trim(),
                        leaderNames = leaderNames,
                    )
                } else {
                    repository.createGroup(
                        token = token,
                        churchName = snapshot.churchName.trim(),
                        pastorNames = pastorNames,
                        groupName = snapshot.groupName.trim(),
                        leaderNames = leaderNames,
                    )
                }
            }

            result.onSuccess {
                // On success the form is reset to one empty pastor field and one empty leader
                // field, edit mode ends, and the Groups tab opens.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        statusMessage = if (snapshot.editingGroupId != null) {
                            "Grupo atualizado com sucesso."
                        } else {
                            "Grupo salvo com sucesso."
                        },
                        selectedTab = HomeTab.Groups,
                        churchName = "",
                        groupName = "",
                        pastorNames = listOf(""),
                        leaderNames = listOf(""),
                        editingGroupId = null,
                    )
                }
                sync()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Falha ao salvar o grupo.",
                    )
                }
            }
        }
    }

    fun submitSongAssociation() {
        val snapshot = _uiState.value
        val token = snapshot.authToken ?: return

        if (snapshot.session?.access?.status != "approved") {
            _uiState.update { it.copy(errorMessage = "Este aparelho ainda nao foi aprovado em uma operacao.") }
            return
        }

        // Copied to a local value so the non-null check still holds inside the coroutine.
        val selectedGroupId = snapshot.selectedGroupId
        if (selectedGroupId == null || snapshot.songUrlInput.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Selecione um grupo e informe o link do YouTube.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, statusMessage = null) }

            runCatching {
                repository.attachSong(
                    token = token,
                    groupId = selectedGroupId,
                    youtubeUrl = snapshot.songUrlInput.trim(),
                    youtubeTitle = snapshot.songTitleInput.trim().takeIf { it.isNotBlank() },
                )
            }.onSuccess {
                _uiState.update {
                    // Clears both inputs and the shared-link banner set by handleSharedText.
                    it.copy(
                        isLoading = false,
                        songUrlInput = "",
                        songTitleInput = "",
                        sharedLinkMessage = null,
                        statusMessage = "Louvor associado com sucesso.",
                    )
                }
                sync()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Falha ao associar o louvor.",
                    )
                }
            }
        }
    }

    fun removeSong(groupId: Long, songId: Long) {
        // Unlike the other group actions, this only checks for a token.
        val token = _uiState.value.authToken ?: return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, statusMessage = null) }

            runCatching {
                repository.removeSong(
                    token = token,
                    groupId = groupId,
                    songId = songId,
                )
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Louvor removido do grupo.",
                    )
                }
                sync()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Falha ao remover o louvor.",
                    )
                }
            }
        }
    }

    fun processAiAudio(audioFile: File) {
        val token = _uiState.value.authToken ?: return
        if (_uiState.value.session?.access?.status != "approved") {
            _uiState.update { it.copy(errorMessage = "Este aparelho ainda nao foi aprovado em uma operacao.") }
            return
        }

        viewModelScope.launch {
            // Recording ends and processing begins in a single update, so the UI never shows both
            // flags at once.
            _uiState.update {
                it.copy(
                    isAiRecording = false,
                    isAiProcessing = true,
                    errorMessage = null,
                    statusMessage = null,
                )
            }

            runCatching {
                repository.captureGroupFromAudio(token, audioFile)
            }.onSuccess { draft ->
                _uiState.update {
                    // The draft is only stored; applyAiDraft or dismissAiDraft decides what
                    // happens to it.
                    it.copy(
                        isAiProcessing = false,
                        aiDraft = draft,
                        statusMessage = "Dados identificados. Confira antes de salvar.",
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isAiProcessing = false,
                        errorMessage = error.message ?: "Falha ao analisar o audio.",
                    )
                }
            }
            // Runs after either outcome, once the state has been updated.
            audioFile.delete()
        }
    }

    fun applyAiDraft() {
        // Without a draft this does nothing.
        val draft = _uiState.value.aiDraft ?: return
        _uiState.update {
            it.copy(
                selectedTab = HomeTab.Registration,
                churchName = draft.churchName,
                groupName = draft.groupName,
                pastorNames = draft.pastorNames.ifEmpty { listOf("") },
                leaderNames = draft.leaderNames.ifEmpty { listOf("") },
                aiDraft = null,
                statusMessage = "Confira os campos e toque em salvar grupo.",
            )
        }
    }

    fun dismissAiDraft() {
        _uiState.update { it.copy(aiDraft = null) }
    }

    fun cancelAiRecordingByTimeout() {
        // Only resets the recording flag and shows a message; isAiProcessing is not touched.
        _uiState.update {
            it.copy(
                isAiRecording = false,
                errorMessage = "Gravacao cancelada: limite de 15 segundos excedido.",
            )
        }
    }

    fun toggleChecklist(groupId: Long, field: String) {
        val state = _uiState.value
        // An unknown group id or a field other than "presented" or "opportunity" returns without
        // doing anything.
        val group = state.groups.find { it.id == groupId } ?: return
        val currentValue = when (field) {
            "presented" -> group.presented
            "opportunity" -> group.opportunityGiven
            else -> return
        }
        // Checking goes straight to the server, but unchecking first stores a pending request that
        // the user must confirm.
        if (currentValue) {
            val pending = PendingChecklistUncheck(groupId = groupId, field = field)
            _uiState.update { it.copy(pendingChecklistUncheck = pending) }
            viewModelScope.launch {
                // After 5 seconds the pending request expires, unless it was already confirmed or
                // cancelled.
                delay(5_000)
                _uiState.update { current ->
                    if (current.pendingChecklistUncheck == pending) {
                        current.copy(pendingChecklistUncheck = null)
                    } else {
                        current
                    }
                }
            }
            return
        }

        updateChecklistStatus(groupId, field, true)
    }

    fun confirmChecklistUncheck() {
        val pending = _uiState.value.pendingChecklistUncheck ?: return
        // Cleared before sending, so a second confirm call returns early instead of sending again.
        _uiState.update { it.copy(pendingChecklistUncheck = null) }
        updateChecklistStatus(pending.groupId, pending.field, false)
    }

    private fun updateChecklistStatus(groupId: Long, field: String, value: Boolean) {
        // The server returns the changed group, which replaces the entry with the same id in place
        // without a full sync; if that id is not in the list, nothing changes.
        val token = _uiState.value.authToken ?: return
        viewModelScope.launch {
            runCatching {
                repository.updateCheckStatus(token, groupId, field, value)
            }.onSuccess { updatedGroup ->
                _uiState.update { state ->
                    state.copy(
                        errorMessage = null,
                        groups = state.groups.map { if (it.id == updatedGroup.id) updatedGroup else it },
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(errorMessage = error.message ?: "Falha ao atualizar checklist.")
                }
            }
        }
    }

    fun handleSharedText(sharedText: String?) {
        // Text the parser rejects is ignored with no message; a missing title becomes an empty
        // string.
        val payload = YouTubeShareParser.parse(sharedText) ?: return
        _uiState.update {
            it.copy(
                selectedTab = HomeTab.Songs,
                songUrlInput = payload.url,
                songTitleInput = payload.title.orEmpty(),
                sharedLinkMessage = "Link do YouTube recebido pelo compartilhar.",
            )
        }
    }

    fun startEditGroup(groupId: Long) {
        // Loads the group into the registration form and sets editingGroupId, so the next
        // submitGroup updates this group instead of creating one.
        val group = _uiState.value.groups.find { it.id == groupId } ?: return
        _uiState.update {
            it.copy(
                selectedTab = HomeTab.Registration,
                editingGroupId = group.id,
                churchName = group.churchName,
                groupName = group.groupName,
                pastorNames = group.pastorNames.ifEmpty { listOf("") },
                leaderNames = group.leaderNames.ifEmpty { listOf("") },
                statusMessage = "Edite os campos e salve as alteracoes.",
            )
        }
    }

    fun cancelEditGroup() {
        // Resets the form and edit mode but leaves the selected tab and messages as they are.
        _uiState.update {
            it.copy(
                editingGroupId = null,
                churchName = "",
                groupName = "",
                pastorNames = listOf(""),
                leaderNames = listOf(""),
            )
        }
    }

    fun handleScannedOperationCode(rawText: String?) {
        val code = OperationCodeParser.parse(rawText)
        // Both a null and a blank parse result show the QR read error.
        if (code.isNullOrBlank()) {
            _uiState.update { it.copy(errorMessage = "Nao foi possivel ler o QR da operacao.") }
            return
        }

        _uiState.update {
            it.copy(
                operationCode = code,
                statusMessage = "Codigo da operacao lido com sucesso.",
            )
        }
    }

    fun unlinkOperation() {
        // The session's access is replaced with the returned value, and groups and selection are
        // cleared locally; no sync follows.
        val token = _uiState.value.authToken ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, statusMessage = null) }

            val result = runCatching { repository.unlink(token) }
            result.onSuccess { access ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Aparelho desvinculado da operacao.",
                        session = it.session?.copy(access = access),
                        groups = emptyList(),
                        selectedGroupId = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Falha ao desvincular.",
                    )
                }
            }
        }
    }

    fun logout() {
        // Logout is local only: stored auth is cleared, no server call is made, and the theme and
        // typed email are kept.
        repository.clearAuth()
        _uiState.update {
            it.copy(
                authToken = null,
                session = null,
                groups = emptyList(),
                selectedGroupId = null,
                operationCode = "",
                statusMessage = "Sessao removida deste aparelho.",
            )
        }
    }
}
