/*
 * Drives MainActivity through the account and operation jobs: creating an account, logging in,
 * keeping the theme per account, joining by typed code or QR, refreshing, unlinking and logging
 * out. A second class checks the offer of a newer APK. Each test acts through visible texts and
 * content descriptions from JobTestBase, then checks the screen, the view model's uiState or the
 * "recepcao_cpjc" preferences. Portal state is read under synchronized(portal) because the portal
 * serves each call inside that same lock on its own threads.
 */
package br.com.telvedor.recepcao

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import br.com.telvedor.recepcao.data.model.ThemeMode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.portal.PortalServer

/** The account, theme, joining the operation, refresh, unlink and logout. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : JobTestBase() {
    /**
     * This is a getter, so each use reads from the current activity; the tests look up
     * "auth_token" and "theme_mode_" plus the account's e-mail in it.
     */
    private val preferences get() = rule.activity.getSharedPreferences("recepcao_cpjc", Context.MODE_PRIVATE)

    @Test
    fun createsAnAccount() {
        registerInApp()
        waitText("Conta criada. Agora solicite entrada na operacao.")
        rule.onNodeWithText("Ana (ana@igreja.org)").assertExists()
    }

    @Test
    fun logsInAndALaterStartRestoresTheSession() {
        portalRule.post(
            "api/auth/mobile-register.php",
            JSONObject().put("name", "Bia").put("email", "bia@igreja.org").put("password", "segredo2").put("installation_id", "outro"),
        )
        type("E-mail", "bia@igreja.org")
        type("Senha", "errada")
        click("Entrar")
        // The portal answers 401 "Senha invalida." when the e-mail is known but the password
        // differs.
        waitText("Senha invalida.")
        // Typing appends to a field, so it is cleared first; otherwise the password would read
        // "erradasegredo2".
        rule.onNodeWithText("Senha").performTextClearance()
        type("Senha", "segredo2")
        click("Entrar")
        waitText("Login realizado. Agora solicite entrada na operacao.")
        val token = state.authToken
        assertEquals(token, preferences.getString("auth_token", null))

        // A second view model on the same application stands for a later start: the test waits
        // until its session shows the account and checks that it carries the token saved above.
        val later = MainViewModel(RuntimeEnvironment.getApplication())
        waitFor { later.uiState.value.session?.user?.email == "bia@igreja.org" }
        assertEquals(token, later.uiState.value.authToken)
    }

    @Test
    fun themeToggleIsSavedPerAccount() {
        // Before any login the toggle is expected to turn the default Dark into Light; after
        // registering, the next toggle gives Dark, stored under the key ending in the account's
        // e-mail.
        clickIcon("Alternar tema")
        assertEquals(ThemeMode.Light, state.themeMode)
        registerInApp()
        clickIcon("Alternar tema")
        assertEquals(ThemeMode.Dark, state.themeMode)
        assertEquals("dark", preferences.getString("theme_mode_ana@igreja.org", null))
    }

    @Test
    fun joinsWithATypedCodePendingThenApproved() {
        registerInApp()
        // Lower case is typed on purpose: the portal compares pairing codes ignoring case, and the
        // screen shows the code upper-cased.
        type("Codigo da operacao", "ab12")
        click("Solicitar entrada")
        waitText("Solicitacao enviada. Aguarde aprovacao do admin no portal.")
        waitText("Solicitacao pendente de aprovacao.")
        rule.onNodeWithText("Operacao: Culto de Natal (AB12)").assertExists()
        portalRule.approveRequest()
        // Pressing again after approval does not add a request, because the portal keeps the
        // existing one for this installation through getOrPut and only reports its approved
        // status.
        click("Solicitar entrada")
        waitText("Aparelho aprovado na operacao.")
        waitText("Grupos salvos")
    }

    @Test
    fun joinsByQrCode() {
        registerInApp()
        // The scanner returns whatever this field holds. A "RECEPCPJC|" payload should put the
        // upper-cased code in the field.
        GmsBarcodeScanning.textBeforeCamera = "RECEPCPJC|ab12"
        click("Ler QR")
        waitText("Codigo da operacao lido com sucesso.")
        rule.onNodeWithText("Codigo da operacao").assertTextContains("AB12")
        // With null the scan task fails, and the app should report that the camera could not open.
        // Resetting the field also keeps the shared static clear for later tests.
        GmsBarcodeScanning.textBeforeCamera = null
        click("Ler QR")
        waitText("Nao foi possivel abrir a camera do QR.")
    }

    @Test
    fun refreshByButtonAndLoopAndExpiredSessionDropsLogin() {
        registerInApp()
        type("Codigo da operacao", "AB12")
        click("Solicitar entrada")
        waitText("Solicitacao pendente de aprovacao.")
        portalRule.approveRequest()
        // Nothing is pressed here. Moving the compose clock 45 s on is expected to let the app's
        // periodic refresh pick up the approval.
        rule.mainClock.advanceTimeBy(45_000)
        waitText("Grupos salvos")

        // With every session gone, the portal answers the next authorized call with 401 "Sessao
        // expirada. Entre novamente.". The app should then drop its token and show the account
        // form again.
        synchronized(portal) { portal.sessions.clear() }
        clickIcon("Atualizar")
        waitText("expirada")
        rule.onNodeWithText("Criar conta").assertExists()
        assertNull(state.authToken)
    }

    @Test
    fun unlinksFromHomeAndAssociation() {
        // Unlinking removes this installation's request at the portal, so its access status falls
        // back to "none".
        joinApproved()
        clickIcon("Desvincular")
        waitText("Aparelho desvinculado da operacao.")
        waitText("Nenhuma solicitacao enviada.")
        assertEquals(0, synchronized(portal) { portal.requests.size })
        // The messages are cleared so the next wait cannot match the old text. The second unlink
        // has no request to remove; the portal's remove on a missing key still answers normally.
        click("Limpar")
        clickIcon("Desvincular")
        waitText("Aparelho desvinculado da operacao.")
    }

    @Test
    fun logsOut() {
        registerInApp()
        clickIcon("Sair")
        waitText("Sessao removida deste aparelho.")
        rule.onNodeWithText("Criar conta").assertExists()
        // Logging out must also remove the stored token, not just the on-screen session.
        assertNull(preferences.getString("auth_token", null))
    }
}

/** The portal reports a newer version; "Abrir" starts a VIEW intent for its APK. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest : JobTestBase() {
    /**
     * This replaces the base rule at the same order 0, so it still starts before the activity. The
     * portal it builds reports version code 11 and an APK link.
     */
    @get:Rule(order = 0)
    override val portalRule = PortalRule {
        PortalServer("Culto de Natal", "AB12", latestVersionCode = 11, latestVersionName = "1.1", apkUrl = "https://downloads.example/recepcao-11.apk")
    }

    @Test
    fun showsTheUpdateAndOpensIt() {
        registerInApp()
        waitText("Atualizacao disponivel")
        rule.onNodeWithText("Versao 1.1").assertExists()
        click("Abrir")
        // Robolectric records started activities instead of launching them. The next one must be a
        // VIEW of the APK link, and the update card must then be gone.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://downloads.example/recepcao-11.apk", started.dataString)
        rule.onNodeWithText("Atualizacao disponivel").assertDoesNotExist()
    }
}
