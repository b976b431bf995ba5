/*
 * Wraps the server's JSON API for the mobile app. Each public suspend function builds a JSON body
 * (or, for audio, a multipart upload), sends it through one shared OkHttp client and maps the
 * reply into the app's model records. Every JSON call except the audio upload goes through
 * request. It adds a Bearer header when a token is given, turns non-2xx replies and replies whose
 * "ok" flag is not true into IOException, and returns the whole reply. The parse helpers then read
 * named sub-objects such as "session", "group" or "access", trimming optional strings and dropping
 * blank or literal "null" values.
 */
package br.com.telvedor.recepcao.data.remote

import br.com.telvedor.recepcao.data.model.AiGroupDraft
import br.com.telvedor.recepcao.data.model.AppUpdateInfo
import br.com.telvedor.recepcao.data.model.AuthPayload
import br.com.telvedor.recepcao.data.model.CurrentOperationPayload
import br.com.telvedor.recepcao.data.model.GroupRecord
import br.com.telvedor.recepcao.data.model.MobileSessionPayload
import br.com.telvedor.recepcao.data.model.MobileUserRecord
import br.com.telvedor.recepcao.data.model.OperationAccessRequestRecord
import br.com.telvedor.recepcao.data.model.OperationAccessState
import br.com.telvedor.recepcao.data.model.OperationRecord
import br.com.telvedor.recepcao.data.model.SongRecord
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is normalized again on every buildUrl call, so surrounding spaces or trailing slashes in
 * it do not change the final URL.
 */
class ApiClient(private val baseUrl: String) {
    /**
     * One client is shared by all calls; a call that exceeds these connect, read or write limits
     * fails with an exception thrown from execute.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun login(
        email: String,
        password: String,
        installationId: String,
        deviceName: String
    ): AuthPayload {
        // The reply must contain "token" and a "session" object. getString and getJSONObject throw
        // JSONException, not IOException, when either is missing.
        val response = request(
            method = "POST",
            endpoint = "api/auth/mobile-login.php",
            body = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("installation_id", installationId)
                .put("device_name", deviceName)
        )

        return AuthPayload(
            token = response.getString("token"),
            session = parseMobileSession(response.getJSONObject("session"))
        )
    }

    /**
     * Same contract as login plus a display name; the reply is parsed the same way into token and
     * session.
     */
    suspend fun register(
        name: String,
        email: String,
        password: String,
        installationId: String,
        deviceName: String
    ): AuthPayload {
        val response = request(
            method = "POST",
            endpoint = "api/auth/mobile-register.php",
            body = JSONObject()
                .put("name", name)
                .put("email", email)
                .put("password", password)
                .put("installation_id", installationId)
                .put("device_name", deviceName)
        )

        return AuthPayload(
            token = response.getString("token"),
            session = parseMobileSession(response.getJSONObject("session"))
        )
    }

    /**
     * A null or blank token makes request send no Authorization header at all.
     */
    suspend fun fetchSession(token: String?): MobileSessionPayload {
        val response = request(
            method = "GET",
            endpoint = "api/auth/mobile-session.php",
            token = token
        )

        return parseMobileSession(response.getJSONObject("session"))
    }

    suspend fun fetchCurrent(token: String?): CurrentOperationPayload {
        val response = request(
            method = "GET",
            endpoint = "api/operations/current.php",
            token = token
        )

        // operation and access are optional, so a missing key gives null; a missing "groups" array
        // gives an empty list instead of an error.
        return CurrentOperationPayload(
            operation = response.optJSONObject("operation")?.let(::parseOperation),
            groups = parseGroups(response.optJSONArray("groups") ?: JSONArray()),
            access = response.optJSONObject("access")?.let(::parseAccessState)
        )
    }

    /**
     * Sent without a token. Only the "android" object is required; missing fields fall back to 0,
     * empty strings, false and a default message.
     */
    suspend fun fetchAppVersion(): AppUpdateInfo {
        val response = request(
            method = "GET",
            endpoint = "api/app-version.php"
        )
        val android = response.getJSONObject("android")

        return AppUpdateInfo(
            latestVersionCode = android.optInt("latest_version_code"),
            latestVersionName = android.optString("latest_version_name"),
            apkUrl = android.optString("apk_url"),
            required = android.optBoolean("required", false),
            message = android.optString("message", "Existe uma versao nova do app.")
        )
    }

    suspend fun requestJoin(token: String?, pairingCode: String): OperationAccessState {
        val response = request(
            method = "POST",
            endpoint = "api/operations/request-join.php",
            body = JSONObject().put("pairing_code", pairingCode),
            token = token
        )
        // The returned state comes from the server's "access" object, which must be present or a
        // JSONException is thrown.
        return parseAccessState(response.getJSONObject("access"))
    }

    suspend fun fetchAccessStatus(token: String?): OperationAccessState {
        val response = request(
            method = "GET",
            endpoint = "api/operations/access-status.php",
            token = token
        )
        return parseAccessState(response.getJSONObject("access"))
    }

    /**
     * Sends an explicit empty object; request would send "{}" for a null body too.
     */
    suspend fun unlink(token: String?): OperationAccessState {
        val response = request(
            method = "POST",
            endpoint = "api/operations/unlink.php",
            body = JSONObject(),
            token = token
        )
        return parseAccessState(response.getJSONObject("access"))
    }

    suspend fun createGroup(
        token: String?,
        churchName: String,
        pastorNames: List<String>,
        groupName: String,
        leaderNames: List<String>
    ): GroupRecord {
        // The name lists go out as JSON arrays as given, e.g. ["Ana", "Joao"]. Trimming and blank
        // filtering happen only when the reply is parsed.
        val body = JSONObject()
            .put("church_name", churchName)
            .put("pastor_names", JSONArray(pastorNames))
            .put("group_name", groupName)
            .put("leader_names", JSONArray(leaderNames))

        // Positional arguments follow request's order: method, endpoint, body, token.
        val response = request("POST", "api/groups/create.php", body, token)
        return parseGroup(response.getJSONObject("group"))
    }

    suspend fun updateGroup(
        token: String?,
        groupId: Long,
        churchName: String,
        pastorNames: List<String>,
        groupName: String,
        leaderNames: List<String>
    ): GroupRecord {
        // Same body as createGroup plus group_id; the reply's "group" object is parsed and
        // returned.
        val body = JSONObject()
            .put("group_id", groupId)
            .put("church_name", churchName)
            .put("pastor_names", JSONArray(pastorNames))
            .put("group_name", groupName)
            .put("leader_names", JSONArray(leaderNames))

        val response = request("POST", "api/groups/update.php", body, token)
        return parseGroup(response.getJSONObject("group"))
    }

    suspend fun attachSong(token: String?, groupId: Long, youtubeUrl: String, youtubeTitle: String?): GroupRecord {
        // JSONObject.put with a null value removes the key, so a null title is sent as an empty
        // string to keep "youtube_title" present.
        val body = JSONObject()
            .put("group_id", groupId)
            .put("youtube_url", youtubeUrl)
            .put("youtube_title", youtubeTitle ?: "")

        val response = request("POST", "api/groups/attach-song.php", body, token)
        return parseGroup(response.getJSONObject("group"))
    }

    suspend fun removeSong(token: String?, groupId: Long, songId: Long): GroupRecord {
        val body = JSONObject()
            .put("group_id", groupId)
            .put("song_id", songId)

        val response = request("POST", "api/groups/remove-song.php", body, token)
        return parseGroup(response.getJSONObject("group"))
    }

    /**
     * field is passed to the server exactly as given; this client does not check it against any
     * list.
     */
    suspend fun updateCheckStatus(token: String?, groupId: Long, field: String, checked: Boolean): GroupRecord {
        val body = JSONObject()
            .put("group_id", groupId)
            .put("field", field)
            .put("checked", checked)

        val response = request("POST", "api/groups/check-status.php", body, token)
        return parseGroup(response.getJSONObject("group"))
    }

    suspend fun captureGroupFromAudio(token: String?, audioFile: File): AiGroupDraft {
        // The upload has a single part named "audio", using the file's own name and always
        // declaring audio/mp4. The body is read from the file when the call runs, so the file must
        // still exist then.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "audio",
                audioFile.name,
                audioFile.asRequestBody("audio/mp4".toMediaType())
            )
            .build()

        // Builds the request by hand instead of calling request, so the error handling below
        // repeats request's checks for the multipart case.
        val builder = Request.Builder()
            .url(
                buildUrl("api/groups/ai-capture.php")
            )
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .post(requestBody)

        client.newCall(builder.build()).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = extractMessage(rawBody)
                // A failing reply with no readable message gives, for example, "Falha HTTP 500".
                throw IOException(message.ifBlank { "Falha HTTP ${response.code}" })
            }

            val json = JSONObject(rawBody)
            if (!json.optBoolean("ok", false)) {
                throw IOException(json.optString("message", "Falha na API"))
            }

            // The "draft" object is required and goes through the same string cleanup as groups.
            return parseAiGroupDraft(json.getJSONObject("draft"))
        }
    }

    /**
     * Only "POST" sends a body; any other method string is sent as a GET.
     */
    private suspend fun request(
        method: String,
        endpoint: String,
        body: JSONObject? = null,
        token: String? = null
    ): JSONObject {

        val builder = Request.Builder()
            .url(buildUrl(endpoint))
            .addHeader("Accept", "application/json")

        // The header is skipped for null, empty or whitespace-only tokens, so calls can be made
        // before login.
        if (!token.isNullOrBlank()) {
            builder.addHeader("Authorization", "Bearer $token")
        }

        if (method == "POST") {
            // A POST with a null body still sends "{}" as UTF-8 JSON.
            val payload = (body ?: JSONObject()).toString()
            builder.post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
        } else {
            builder.get()
        }

        // use closes the response after the body is read into a string, on both the success and
        // the error path.
        client.newCall(builder.build()).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                // On HTTP errors the server's "message" is preferred; extractMessage returns ""
                // for non-JSON bodies, which triggers the status-code fallback.
                val message = extractMessage(rawBody)

                throw IOException(message.ifBlank { "Falha HTTP ${response.code}" })
            }

            // A 2xx reply whose body is not a JSON object, including an empty body, makes this
            // constructor throw JSONException.
            val json = JSONObject(rawBody)
            // A 2xx reply still fails unless "ok" is true. A missing flag counts as false, and the
            // server's message or "Falha na API" becomes the IOException text.
            if (!json.optBoolean("ok", false)) {
                throw IOException(json.optString("message", "Falha na API"))
            }

            return json
        }

    }

    // Returns the "message" field of an error body, or an empty string when the body is not JSON.
    private fun extractMessage(rawBody: String): String {
        return runCatching {
            JSONObject(rawBody).optString("message")
        }.getOrDefault("")
    }

    /**
     * Missing numeric or string fields default to 0 or ""; only the QR fields and closedAt turn
     * blank values into null.
     */
    private fun parseOperation(json: JSONObject): OperationRecord {
        return OperationRecord(
            id = json.optLong("id"),
            title = json.optString("title"),
            pairingCode = json.optString("pairing_code"),
            joinQrPayload = json.optString("join_qr_payload").ifBlank { null },
            joinQrImageUrl = json.optString("join_qr_image_url").ifBlank { null },
            status = json.optString("status"),
            startedAt = json.optString("started_at"),
            closedAt = json.optString("closed_at").ifBlank { null }
        )
    }

    /**
     * getJSONObject throws if any array element is not an object, so one bad entry fails the whole
     * parse.
     */
    private fun parseGroups(array: JSONArray): List<GroupRecord> {
        return buildList {
            for (index in 0 until array.length()) {
                add(parseGroup(array.getJSONObject(index)))
            }
        }
    }

    /**
     * Names and YouTube fields go through cleanString or cleanOptionalString, and missing arrays
     * become empty lists. The two flags default to false when absent.
     */
    private fun parseGroup(json: JSONObject): GroupRecord {
        return GroupRecord(
            id = json.optLong("id"),
            churchName = cleanString(json, "church_name"),
            pastorNames = parseStringArray(json.optJSONArray("pastor_names") ?: JSONArray()),
            groupName = cleanString(json, "group_name"),
            leaderNames = parseStringArray(json.optJSONArray("leader_names") ?: JSONArray()),
            youtubeUrl = cleanOptionalString(json, "youtube_url"),
            youtubeTitle = cleanOptionalString(json, "youtube_title"),
            youtubeThumbUrl = cleanOptionalString(json, "youtube_thumb_url"),
            songs = parseSongs(json.optJSONArray("songs") ?: JSONArray()),
            presented = json.optBoolean("presented", false),
            opportunityGiven = json.optBoolean("opportunity_given", false)
        )
    }

    /**
     * A song always gets a non-null URL (possibly empty) and title. A missing title becomes
     * "Louvor sem titulo", while the thumbnail may stay null.
     */
    private fun parseSongs(array: JSONArray): List<SongRecord> {
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    SongRecord(
                        id = item.optLong("id"),
                        groupId = item.optLong("group_id"),
                        youtubeUrl = cleanOptionalString(item, "youtube_url").orEmpty(),
                        youtubeTitle = cleanOptionalString(item, "youtube_title") ?: "Louvor sem titulo",
                        youtubeThumbUrl = cleanOptionalString(item, "youtube_thumb_url")
                    )
                )
            }
        }
    }

    /**
     * Same cleanup as cleanOptionalString but returns "" instead of null.
     */
    private fun cleanString(json: JSONObject, key: String): String {
        return cleanOptionalString(json, key) ?: ""
    }

    /**
     * Example: "  Igreja  " gives "Igreja", while "", "   " and " NULL " all give null. This
     * catches literal "null" strings as well as absent keys.
     */
    private fun cleanOptionalString(json: JSONObject, key: String): String? {
        val value = json.optString(key, "").trim()
        return value.takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
    }

    /**
     * Uses the same cleanup rules as parseGroup, so an empty or partial draft still yields a
     * record with "" and empty lists.
     */
    private fun parseAiGroupDraft(json: JSONObject): AiGroupDraft {
        return AiGroupDraft(
            churchName = cleanString(json, "church_name"),
            pastorNames = parseStringArray(json.optJSONArray("pastor_names") ?: JSONArray()),
            groupName = cleanString(json, "group_name"),
            leaderNames = parseStringArray(json.optJSONArray("leader_names") ?: JSONArray()),
            transcript = cleanString(json, "transcript")
        )
    }

    /**
     * The nested "request" object is optional and becomes null when absent.
     */
    private fun parseAccessState(json: JSONObject): OperationAccessState {
        return OperationAccessState(
            status = json.optString("status"),
            request = json.optJSONObject("request")?.let(::parseAccessRequest)
        )
    }

    /**
     * Timestamps stay as server strings, with blank ones turned into null. The linked operation is
     * parsed only when present.
     */
    private fun parseAccessRequest(json: JSONObject): OperationAccessRequestRecord {
        return OperationAccessRequestRecord(
            id = json.optLong("id"),
            status = json.optString("status"),
            installationId = json.optString("installation_id"),
            deviceName = json.optString("device_name"),
            requestedAt = json.optString("requested_at").ifBlank { null },
            reviewedAt = json.optString("reviewed_at").ifBlank { null },
            revokedAt = json.optString("revoked_at").ifBlank { null },
            operation = json.optJSONObject("operation")?.let(::parseOperation)
        )
    }

    /**
     * The "user" and "access" objects are required. email falls back to "username" when blank, and
     * the theme defaults to "dark" when the key is missing.
     */
    private fun parseMobileSession(json: JSONObject): MobileSessionPayload {
        val user = json.getJSONObject("user")

        return MobileSessionPayload(
            user = MobileUserRecord(
                id = user.optLong("id"),
                name = user.optString("name"),
                email = user.optString("email").ifBlank { user.optString("username") },
                themePreference = user.optString("theme_preference", "dark")
            ),
            installationId = json.optString("installation_id"),
            deviceName = json.optString("device_name"),
            access = parseAccessState(json.getJSONObject("access"))
        )
    }

    /**
     * Trims each element and drops blank or literal "null" ones. Example: [" Ana ", "", null,
     * "Joao"] becomes ["Ana", "Joao"].
     */
    private fun parseStringArray(array: JSONArray): List<String> {
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index, "").trim()
                if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) {
                    add(value)
                }
            }
        }
    }

    /**
     * Example: " srv/app// " becomes "srv/app", since trimEnd removes every trailing slash.
     */
    private fun normalizedBaseUrl(url: String): String {
        return url.trim().trimEnd('/')
    }

    /**
     * Joins with exactly one slash. Example: base "srv/app/" with endpoint "/api/x.php" gives
     * "srv/app/api/x.php".
     */
    private fun buildUrl(endpoint: String): String {
        return "${normalizedBaseUrl(baseUrl)}/${endpoint.trimStart('/')}"
    }
}
