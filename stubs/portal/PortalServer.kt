// Stand-in for the portal server (the server behind api/...php): state in memory, listening on
// 127.0.0.1 at a port chosen at start. The speech recognition behind ai-capture is a plain stand-in
// that reads the uploaded audio bytes as the spoken transcript (UTF-8) and takes the fields from it.
package stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A refused call: answered with [code] and {"ok": false, "message": message}. */
private class Refusal(val code: Int, message: String) : Exception(message)

/**
 * The portal replacement, with one open operation ([operationTitle], [pairingCode]) and the
 * update settings that app-version.php reports. Null fields are left out of the answers.
 */
class PortalServer(
    private val operationTitle: String,
    private val pairingCode: String,
    private val latestVersionCode: Int = 10,
    private val latestVersionName: String = "1.0",
    private val apkUrl: String = "",
    private val updateMessage: String = "Existe uma versao nova do app.",
) {
    class Account(val id: Long, val name: String, val email: String, val password: String)
    class Session(val account: Account, val installationId: String, val deviceName: String)
    class JoinRequest(val id: Long, val installationId: String, val deviceName: String, val requestedAt: String) {
        var status = "pending"
        var reviewedAt: String? = null
    }
    class Song(val id: Long, val url: String, val title: String, val thumbUrl: String?)
    class Group(val id: Long) {
        var churchName = ""
        var pastorNames = listOf<String>()
        var groupName = ""
        var leaderNames = listOf<String>()
        val songs = mutableListOf<Song>()
        var presented = false
        var opportunityGiven = false
    }

    private var nextId = 1L
    private val operationId = nextId++
    private val startedAt = now()
    private val accounts = mutableListOf<Account>()
    /** Sessions by token; a token missing here is answered as expired. Read them under synchronized(this). */
    val sessions = HashMap<String, Session>()

    /** Join requests by installation id; read them under synchronized(this). */
    val requests = LinkedHashMap<String, JoinRequest>()

    /** The operation's groups; read them under synchronized(this). */
    val groups = mutableListOf<Group>()

    private lateinit var server: HttpServer

    /** "http://127.0.0.1:PORT/", once started. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): PortalServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (code, json) = try {
            200 to synchronized(this) { route(exchange) }.put("ok", true)
        } catch (e: Refusal) {
            e.code to JSONObject().put("ok", false).put("message", e.message)
        } catch (e: Exception) {
            500 to JSONObject().put("ok", false).put("message", "Falha no servidor: $e")
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        val raw = exchange.requestBody.use { it.readBytes() }
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = if (contentType.startsWith("multipart/") || raw.isEmpty()) JSONObject()
        else JSONObject(String(raw, Charsets.UTF_8))
        return when (path) {
            "/api/auth/mobile-register.php" -> register(body)
            "/api/auth/mobile-login.php" -> login(body)
            "/api/app-version.php" -> JSONObject().put(
                "android", JSONObject()
                    .put("latest_version_code", latestVersionCode)
                    .put("latest_version_name", latestVersionName)
                    .put("apk_url", apkUrl)
                    .put("required", false)
                    .put("message", updateMessage)
            )
            "/admin/approve.php" -> {
                val request = requests.values.find { it.id == body.optLong("request_id") }
                    ?: throw Refusal(404, "Pedido nao encontrado.")
                request.status = "approved"
                request.reviewedAt = now()
                JSONObject().put("request", requestJson(request))
            }
            else -> authorized(path, body, session(exchange), raw, contentType)
        }
    }

    private fun authorized(path: String, body: JSONObject, session: Session, raw: ByteArray, contentType: String): JSONObject {
        val installation = session.installationId
        return when (path) {
            "/api/auth/mobile-session.php" -> JSONObject().put("session", sessionJson(session))
            "/api/operations/access-status.php" -> JSONObject().put("access", accessJson(installation))
            "/api/operations/current.php" -> {
                val approved = requests[installation]?.status == "approved"
                JSONObject()
                    .put("operation", if (approved) operationJson() else null)
                    .put("groups", JSONArray(if (approved) groups.map(::groupJson) else emptyList()))
                    .put("access", accessJson(installation))
            }
            "/api/operations/request-join.php" -> {
                val code = body.optString("pairing_code").trim()
                if (!code.equals(pairingCode, ignoreCase = true)) throw Refusal(404, "Codigo de operacao invalido.")
                requests.getOrPut(installation) { JoinRequest(nextId++, installation, session.deviceName, now()) }
                JSONObject().put("access", accessJson(installation))
            }
            "/api/operations/unlink.php" -> {
                requests.remove(installation)
                JSONObject().put("access", accessJson(installation))
            }
            else -> {
                if (requests[installation]?.status != "approved") {
                    throw Refusal(403, "Aparelho sem acesso aprovado a operacao.")
                }
                if (path == "/api/groups/ai-capture.php") {
                    JSONObject().put("draft", draftFrom(String(audioPart(raw, contentType), Charsets.UTF_8)))
                } else {
                    JSONObject().put("group", groupJson(groupCall(path, body)))
                }
            }
        }
    }

    private fun groupCall(path: String, body: JSONObject): Group {
        if (path == "/api/groups/create.php") return fill(Group(nextId++), body).also { groups.add(it) }
        val group = groups.find { it.id == body.optLong("group_id") } ?: throw Refusal(404, "Grupo nao encontrado.")
        when (path) {
            "/api/groups/update.php" -> fill(group, body)
            "/api/groups/attach-song.php" -> {
                val url = body.optString("youtube_url").trim()
                if (url.isEmpty()) throw Refusal(400, "Informe o link do YouTube.")
                val thumb = Regex("""(?:youtu\.be/|[?&]v=|/shorts/|/embed/)([\w-]{6,})""").find(url)
                    ?.let { "https://img.youtube.com/vi/${it.groupValues[1]}/hqdefault.jpg" }
                group.songs.add(Song(nextId++, url, body.optString("youtube_title").trim(), thumb))
            }
            "/api/groups/remove-song.php" ->
                if (!group.songs.removeIf { it.id == body.optLong("song_id") }) throw Refusal(404, "Musica nao encontrada.")
            "/api/groups/check-status.php" -> when (body.optString("field")) {
                "presented" -> group.presented = body.optBoolean("checked")
                "opportunity" -> group.opportunityGiven = body.optBoolean("checked")
                else -> throw Refusal(400, "Campo invalido.")
            }
            else -> throw Refusal(404, "Endereco nao encontrado.")
        }
        return group
    }

    private fun fill(group: Group, body: JSONObject): Group {
        val churchName = body.optString("church_name").trim()
        val groupName = body.optString("group_name").trim()
        if (churchName.isEmpty() || groupName.isEmpty()) throw Refusal(400, "Informe a igreja e o grupo.")
        group.churchName = churchName
        group.groupName = groupName
        group.pastorNames = names(body.optJSONArray("pastor_names"))
        group.leaderNames = names(body.optJSONArray("leader_names"))
        return group
    }

    private fun names(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0)).map { array!!.optString(it) }

    private fun register(body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        val email = body.optString("email").trim()
        val password = body.optString("password")
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) throw Refusal(400, "Informe nome, e-mail e senha.")
        if (accounts.any { it.email.equals(email, ignoreCase = true) }) throw Refusal(409, "E-mail ja cadastrado.")
        val account = Account(nextId++, name, email, password).also { accounts.add(it) }
        return openSession(account, body)
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts.find { it.email.equals(body.optString("email").trim(), ignoreCase = true) }
            ?: throw Refusal(401, "E-mail nao cadastrado.")
        if (account.password != body.optString("password")) throw Refusal(401, "Senha invalida.")
        return openSession(account, body)
    }

    private fun openSession(account: Account, body: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        val session = Session(account, body.optString("installation_id"), body.optString("device_name"))
        sessions[token] = session
        return JSONObject().put("token", token).put("session", sessionJson(session))
    }

    private fun session(exchange: HttpExchange): Session {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        return sessions[token] ?: throw Refusal(401, "Sessao expirada. Entre novamente.")
    }

    private fun sessionJson(session: Session) = JSONObject()
        .put(
            "user", JSONObject()
                .put("id", session.account.id)
                .put("name", session.account.name)
                .put("email", session.account.email)
                .put("theme_preference", "dark")
        )
        .put("installation_id", session.installationId)
        .put("device_name", session.deviceName)
        .put("access", accessJson(session.installationId))

    private fun accessJson(installationId: String): JSONObject {
        val request = requests[installationId]
        return JSONObject().put("status", request?.status ?: "none").put("request", request?.let(::requestJson))
    }

    private fun requestJson(request: JoinRequest) = JSONObject()
        .put("id", request.id)
        .put("status", request.status)
        .put("installation_id", request.installationId)
        .put("device_name", request.deviceName)
        .put("requested_at", request.requestedAt)
        .put("reviewed_at", request.reviewedAt)
        .put("operation", operationJson())

    private fun operationJson() = JSONObject()
        .put("id", operationId)
        .put("title", operationTitle)
        .put("pairing_code", pairingCode)
        .put("join_qr_payload", "RECEPCPJC|$pairingCode")
        .put("status", "open")
        .put("started_at", startedAt)

    private fun groupJson(group: Group): JSONObject {
        val latest = group.songs.lastOrNull()
        return JSONObject()
            .put("id", group.id)
            .put("church_name", group.churchName)
            .put("pastor_names", JSONArray(group.pastorNames))
            .put("group_name", group.groupName)
            .put("leader_names", JSONArray(group.leaderNames))
            .put("youtube_url", latest?.url)
            .put("youtube_title", latest?.title)
            .put("youtube_thumb_url", latest?.thumbUrl)
            .put("songs", JSONArray(group.songs.map { song ->
                JSONObject()
                    .put("id", song.id)
                    .put("group_id", group.id)
                    .put("youtube_url", song.url)
                    .put("youtube_title", song.title)
                    .put("youtube_thumb_url", song.thumbUrl)
            }))
            .put("presented", group.presented)
            .put("opportunity_given", group.opportunityGiven)
    }

    // Takes the bytes of the multipart part named "audio"; ISO-8859-1 keeps every byte as one char.
    private fun audioPart(raw: ByteArray, contentType: String): ByteArray {
        val boundary = "--" + contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        val text = String(raw, Charsets.ISO_8859_1)
        val part = text.split(boundary).find { it.substringBefore("\r\n\r\n").contains("name=\"audio\"") }
        val content = part?.substringAfter("\r\n\r\n", "")?.removeSuffix("\r\n").orEmpty()
        if (content.isEmpty()) throw Refusal(400, "Nenhum audio recebido.")
        return content.toByteArray(Charsets.ISO_8859_1)
    }

    // Sentences starting with igreja, grupo, pastor(es) or lider(es) give that field; names split on ',' and ' e '.
    private fun draftFrom(transcript: String): JSONObject {
        val draft = JSONObject().put("church_name", "").put("group_name", "")
            .put("pastor_names", JSONArray()).put("leader_names", JSONArray())
        for (sentence in transcript.split('.', '\n')) {
            val match = Regex("""^(\p{L}+)\s*:?\s*(.*)$""").find(sentence.trim()) ?: continue
            val keyword = Normalizer.normalize(match.groupValues[1], Normalizer.Form.NFD)
                .replace(Regex("\\p{M}"), "").lowercase()
            val rest = match.groupValues[2].trim()
            val names = JSONArray(rest.split(Regex(""",|\s+e\s+""")).map { it.trim() }.filter { it.isNotEmpty() })
            when (keyword) {
                "igreja" -> draft.put("church_name", rest)
                "grupo" -> draft.put("group_name", rest)
                "pastor", "pastores" -> draft.put("pastor_names", names)
                "lider", "lideres" -> draft.put("leader_names", names)
            }
        }
        return draft.put("transcript", transcript)
    }

    private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}
