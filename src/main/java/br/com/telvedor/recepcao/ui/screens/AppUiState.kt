package br.com.telvedor.recepcao.ui.screens

import br.com.telvedor.recepcao.data.model.AiGroupDraft
import br.com.telvedor.recepcao.data.model.AppUpdateInfo
import br.com.telvedor.recepcao.data.model.GroupRecord
import br.com.telvedor.recepcao.data.model.MobileSessionPayload
import br.com.telvedor.recepcao.data.model.ThemeMode

/**
 * Immutable snapshot of the whole screen state. Every field has a default, so AppUiState() is a
 * valid starting state, and a data class lets each change be a copy() with only the changed
 * fields. pastorNames and leaderNames start with one blank entry rather than an empty list. A null
 * editingGroupId means the form is not editing an existing group.
 */
data class AppUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val statusMessage: String? = null,
    val themeMode: ThemeMode = ThemeMode.Dark,
    val portalBaseUrl: String = "https://api.example",
    val authToken: String? = null,
    val authMode: AuthMode = AuthMode.Login,
    val displayName: String = "",
    val email: String = "",
    val password: String = "",
    val passwordConfirm: String = "",
    val installationId: String = "",
    val operationCode: String = "",
    val session: MobileSessionPayload? = null,
    val groups: List<GroupRecord> = emptyList(),
    val selectedTab: HomeTab = HomeTab.Registration,
    val churchName: String = "",
    val groupName: String = "",
    val pastorNames: List<String> = listOf(""),
    val leaderNames: List<String> = listOf(""),
    val songUrlInput: String = "",
    val songTitleInput: String = "",
    val selectedGroupId: Long? = null,
    /** Mensagem transitória pendente a ser exibida. */
    val sharedLinkMessage: String? = null,
    /** Quando não nulo, o formulário está em modo edição deste grupo. */
    val editingGroupId: Long? = null,
    val updateAvailable: AppUpdateInfo? = null,
    val showChecklist: Boolean = false,
    /** Quando não nulo, há um item da checklist aguardando confirmação para ser desmarcado. */
    val pendingChecklistUncheck: PendingChecklistUncheck? = null,
    /** True enquanto o microfone está gravando para o assistente IA. */
    val isAiRecording: Boolean = false,
    /** True enquanto o áudio está sendo processado pela IA. */
    val isAiProcessing: Boolean = false,
    /** Preenchido após o processamento IA. */
    val aiDraft: AiGroupDraft? = null
)
