/*
 * Shared setup for the job tests. It orders a portal rule before the compose rule that launches
 * MainActivity, gives shortcuts to the portal and the view model's current uiState, and offers
 * helpers that act by on-screen text. registerInApp, joinApproved and groupAtPortal build on one
 * another to reach a registered, approved device with a group. Every wait goes through waitFor.
 */
package br.com.telvedor.recepcao

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [condition] holds; fails after 10 s. The compose rule's waitUntil
 * does not always run Robolectric's main looper, where the view model's answers arrive.
 */
fun waitFor(condition: () -> Boolean) {
    // Each pass idles the main looper so posted results run, then sleeps 20 ms so the portal's
    // server threads can answer. The assert only fails once the 10 s deadline has passed.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("condition not met in 10 s", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Every job starts in MainActivity against the portal replacement; these helpers type and click
 * on its screens and play the portal's admin.
 */
abstract class JobTestBase {
    /**
     * Order 0 brings the portal up before rule (order 1) starts the activity, which may call it at
     * once. The property is open so a test class can swap in a portal with other settings.
     */
    @get:Rule(order = 0)
    open val portalRule = PortalRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val portal get() = portalRule.portal
    /**
     * This is read anew on each use. After waiting, read state again rather than a value kept from
     * before.
     */
    val state get() = rule.activity.viewModel.uiState.value

    /**
     * Substring matching lets a fragment such as "expirada" match a longer message.
     */
    fun waitText(text: String) = waitFor {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * performTextInput appends to what the field already holds.
     */
    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()

    fun registerInApp() {
        click("Cadastro")
        type("Nome", "Ana")
        type("E-mail", "ana@igreja.org")
        type("Senha", "segredo1")
        type("Confirmar senha", "segredo1")
        click("Criar conta")
        // This text only shows once the account exists and no join request has been made yet.
        waitText("Nenhuma solicitacao enviada.")
    }

    /** Registers, asks to join with the typed code and is approved: the Home screen shows. */
    fun joinApproved() {
        registerInApp()
        type("Codigo da operacao", "AB12")
        click("Solicitar entrada")
        waitText("Solicitacao pendente de aprovacao.")
        portalRule.approveRequest()
        clickIcon("Atualizar")
        waitText("Grupos salvos")
    }

    /** Creates a group straight at the portal, as another device would, and refreshes. */
    fun groupAtPortal(): Long {
        val body = JSONObject().put("church_name", "Batista Central").put("group_name", "Louvor Vivo")
            .put("pastor_names", JSONArray(listOf("Joao"))).put("leader_names", JSONArray(listOf("Bia")))
        // The call carries the app's token, so the portal accepts it only because this
        // installation's request is approved. The new id comes from the answer's "group" object.
        val id = portalRule.post("api/groups/create.php", body, state.authToken).getJSONObject("group").getLong("id")
        clickIcon("Atualizar")
        waitFor { state.groups.any { it.id == id } }
        return id
    }
}
