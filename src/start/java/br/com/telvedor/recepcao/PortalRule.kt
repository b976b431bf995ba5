package br.com.telvedor.recepcao

import android.content.Context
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
        portal = create().start()
        RuntimeEnvironment.getApplication().getSharedPreferences("recepcao_cpjc", Context.MODE_PRIVATE)
            .edit().putString("base_url", portal.baseUrl).commit()
    }

    override fun after() = portal.stop()
}
