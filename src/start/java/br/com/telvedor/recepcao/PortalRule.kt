package br.com.telvedor.recepcao

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import stubs.portal.PortalServer

/**
 * Starts the portal replacement on 127.0.0.1 and points the app's base-URL setting at it, before
 * the activity starts (give it a lower rule order than the compose rule).
 */
class PortalRule(private val create: () -> PortalServer = { PortalServer("Culto de Natal", "AB12") }) : ExternalResource() {
    lateinit var portal: PortalServer

    override fun before() {
        // AndroidViewModelFactory keeps the first Application it saw in a static; each
        // Robolectric test has its own, so the view model would read the last test's preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        portal = create().start()
        RuntimeEnvironment.getApplication().getSharedPreferences("recepcao_cpjc", Context.MODE_PRIVATE)
            .edit().putString("base_url", portal.baseUrl).commit()
    }

    override fun after() = portal.stop()

    /** Approves the one join request, as the portal's admin would. */
    fun approveRequest() {
        val id = synchronized(portal) { portal.requests.values.single().id }
        post("admin/approve.php", JSONObject().put("request_id", id))
    }

    /** Posts to the portal replacement as the portal's admin, or another device, would. */
    fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val connection = URL(portal.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.use { String(it.readBytes()) })
    }
}
