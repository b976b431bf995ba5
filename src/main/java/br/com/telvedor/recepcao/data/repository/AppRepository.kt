/*
 * Stores and exposes the app's local state (auth token, installation id, per-account theme) and
 * forwards every portal request to the remote API. Each suspend method creates a fresh ApiClient
 * for the stored base URL and runs the call on the IO dispatcher, so it can be called from the
 * main thread. Login and registration also save the returned token, which callers later read with
 * loadAuthToken and pass to the other requests. The base URL is read once, when the repository is
 * built.
 */
package br.com.telvedor.recepcao.data.repository

import android.content.Context
import android.content.SharedPreferences
import br.com.telvedor.recepcao.data.model.AiGroupDraft
import br.com.telvedor.recepcao.data.model.AppUpdateInfo
import br.com.telvedor.recepcao.data.model.AuthPayload
import br.com.telvedor.recepcao.data.model.CurrentOperationPayload
import br.com.telvedor.recepcao.data.model.GroupRecord
import br.com.telvedor.recepcao.data.model.MobileSessionPayload
import br.com.telvedor.recepcao.data.model.OperationAccessState
import br.com.telvedor.recepcao.data.model.ThemeMode
import br.com.telvedor.recepcao.data.remote.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

class AppRepository(context: Context) {
    /**
     * A single private preferences file holds every persisted value used below: base_url,
     * auth_token, installation_id and the theme_mode keys.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("recepcao_cpjc", Context.MODE_PRIVATE)
    /**
     * This is fixed for the lifetime of the instance. A base_url written to preferences afterwards
     * takes effect only in a newly constructed repository. The default is used when the key is
     * absent.
     */
    private val baseUrl = preferences.getString("base_url", null) ?: "https://portal.example"

    suspend fun login(email: String, password: String, installationId: String, deviceName: String): AuthPayload = withContext(Dispatchers.IO) {
        // The token is saved only after the call returns. If the API call throws, also never runs
        // and any previously stored token stays.
        ApiClient(baseUrl).login(email, password, installationId, deviceName).also { saveAuthToken(it.token) }
    }

    suspend fun register(name: String, email: String, password: String, installationId: String, deviceName: String): AuthPayload = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).register(name, email, password, installationId, deviceName).also { saveAuthToken(it.token) }
    }

    suspend fun fetchSession(token: String): MobileSessionPayload = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).fetchSession(token)
    }

    suspend fun fetchCurrent(token: String): CurrentOperationPayload = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).fetchCurrent(token)
    }

    suspend fun fetchAppVersion(): AppUpdateInfo = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).fetchAppVersion()
    }

    suspend fun fetchAccessStatus(token: String): OperationAccessState = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).fetchAccessStatus(token)
    }

    suspend fun requestJoin(token: String, pairingCode: String): OperationAccessState = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).requestJoin(token, pairingCode)
    }

    suspend fun unlink(token: String): OperationAccessState = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).unlink(token)
    }

    suspend fun createGroup(
        token: String,
        churchName: String,
        pastorNames: List<String>,
        groupName: String,
        leaderNames: List<String>,
    ): GroupRecord = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).createGroup(token, churchName, pastorNames, groupName, leaderNames)
    }

    suspend fun updateGroup(
        token: String,
        groupId: Long,
        churchName: String,
        pastorNames: List<String>,
        groupName: String,
        leaderNames: List<String>,
    ): GroupRecord = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).updateGroup(token, groupId, churchName, pastorNames, groupName, leaderNames)
    }

    suspend fun attachSong(token: String, groupId: Long, youtubeUrl: String, youtubeTitle: String?): GroupRecord = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).attachSong(token, groupId, youtubeUrl, youtubeTitle)
    }

    suspend fun removeSong(token: String, groupId: Long, songId: Long): GroupRecord = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).removeSong(token, groupId, songId)
    }

    /**
     * The field name is passed to the API unchanged; no checking of allowed values happens here.
     */
    suspend fun updateCheckStatus(token: String, groupId: Long, field: String, checked: Boolean): GroupRecord = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).updateCheckStatus(token, groupId, field, checked)
    }

    /**
     * The audio file is handed over as is and is neither copied nor deleted here.
     */
    suspend fun captureGroupFromAudio(token: String, audioFile: File): AiGroupDraft = withContext(Dispatchers.IO) {
        ApiClient(baseUrl).captureGroupFromAudio(token, audioFile)
    }

    /**
     * Returns null before any login or registration, and after clearAuth.
     */
    fun loadAuthToken(): String? = preferences.getString("auth_token", null)

    fun saveAuthToken(token: String) {
        // apply commits to disk asynchronously, but the in-memory preferences update at once, so
        // an immediate loadAuthToken already sees the new token.
        preferences.edit().putString("auth_token", token).apply()
    }

    fun clearAuth() {
        preferences.edit().remove("auth_token").apply()
    }

    fun portalBaseUrl(): String = baseUrl

    fun installationId(): String {
        val saved = preferences.getString("installation_id", null)
        // A blank stored value counts as missing and is replaced by a new id.
        if (!saved.isNullOrBlank()) {
            return saved
        }
        val generated = UUID.randomUUID().toString()
        // Persisting the generated UUID makes every later call return the same id, so the
        // installation stays identifiable across logins.
        preferences.edit().putString("installation_id", generated).apply()
        return generated
    }

    fun loadThemeMode(email: String? = null): ThemeMode {
        // Per-account key, falling back to the global theme setting
        val userKey = email?.takeIf { it.isNotBlank() }?.let { "theme_mode_$it" } ?: "theme_mode"
        // For example, with email "x" and theme_mode_x="light", the result is Light. If
        // theme_mode_x is absent, the global theme_mode is used, and then "dark". Any value other
        // than "light" maps to Dark.
        val raw = preferences.getString(userKey, preferences.getString("theme_mode", "dark"))
        return if (raw == "light") ThemeMode.Light else ThemeMode.Dark
    }

    fun saveThemeMode(mode: ThemeMode, email: String? = null) {
        val value = if (mode == ThemeMode.Light) "light" else "dark"
        // The global key is always written, so a call without an email, or an account with no own
        // key yet, gets the most recently chosen mode.
        val editor = preferences.edit().putString("theme_mode", value)
        if (!email.isNullOrBlank()) {
            editor.putString("theme_mode_$email", value)
        }
        editor.apply()
    }
}
