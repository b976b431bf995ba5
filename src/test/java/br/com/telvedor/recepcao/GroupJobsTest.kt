/*
 * Exercises the group jobs on an approved device: saving and editing groups, attaching and
 * removing YouTube songs, and receiving a shared link. It also covers the presented/opportunity
 * checklist with its uncheck confirmation, voice capture with its 15 s limit, and tab switching.
 * Most tests start with joinApproved and often add a group at the portal through groupAtPortal.
 * They then compare the app's uiState with what the portal stored, read through portalGroup under
 * the portal's lock.
 */
package br.com.telvedor.recepcao

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Groups, songs, shares, the checklist, voice capture, tabs and messages. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest : JobTestBase() {
    /**
     * single() fails the test unless the portal holds exactly one group.
     */
    private fun portalGroup() = synchronized(portal) { portal.groups.single() }

    @Test
    fun registersAGroup() {
        joinApproved()
        type("Igreja", "Batista Central")
        type("Grupo", "Louvor Vivo")
        type("Pastor 1", "Joao")
        // The "Pastor 2" label only exists after this press, so the next type depends on it.
        click("Adicionar pastor")
        type("Pastor 2", "Maria")
        type("Lider 1", "Bia")
        click("Salvar grupo")
        waitText("Grupo salvo com sucesso.")
        waitText("Louvor Vivo")
        assertEquals(listOf("Joao", "Maria"), portalGroup().pastorNames)
    }

    @Test
    fun editsASavedGroupAndCancelsAnEdit() {
        joinApproved()
        groupAtPortal()
        click("Grupos salvos")
        click("Editar")
        rule.onNodeWithText("Igreja").assertTextContains("Batista Central")
        rule.onNodeWithText("Grupo").performTextClearance()
        type("Grupo", "Coral Vivo")
        click("Salvar alteracoes")
        waitText("Grupo atualizado com sucesso.")
        assertEquals("Coral Vivo", portalGroup().groupName)
        click("Editar")
        // Cancelling should bring back the blank "Novo grupo" form and clear editingGroupId.
        click("Cancelar edicao")
        rule.onNodeWithText("Novo grupo").assertExists()
        assertNull(state.editingGroupId)
    }

    @Test
    fun attachesAYouTubeSong() {
        joinApproved()
        groupAtPortal()
        click("Músicas")
        click("Louvor Vivo")
        // The portal takes the id after "v=" (six or more word characters or dashes) and builds
        // the hqdefault thumbnail from it, so abc123 gives the thumbUrl asserted below.
        type("Link do YouTube", "https://www.youtube.com/watch?v=abc123")
        type("Titulo", "Oceanos")
        click("Associar louvor")
        waitText("Louvor associado com sucesso.")
        val song = portalGroup().songs.single()
        assertEquals("Oceanos", song.title)
        assertEquals("https://img.youtube.com/vi/abc123/hqdefault.jpg", song.thumbUrl)
    }

    @Test
    fun removesASongFromTheEditedGroup() {
        joinApproved()
        val id = groupAtPortal()
        // The song is attached at the portal under the app's token, as another device would. The
        // short youtu.be form also matches the portal's thumbnail pattern.
        portalRule.post("api/groups/attach-song.php", JSONObject().put("group_id", id).put("youtube_url", "https://youtu.be/abc123").put("youtube_title", "Oceanos"), state.authToken)
        clickIcon("Atualizar")
        waitFor { state.groups.single().songs.isNotEmpty() }
        click("Grupos salvos")
        click("Editar")
        click("Remover")
        waitText("Louvor removido do grupo.")
        assertTrue(portalGroup().songs.isEmpty())
    }

    @Test
    fun receivesASharedLink() {
        joinApproved()
        // The share arrives as a new intent on the running activity, as when the app is already
        // open, so it has to run on the UI thread. The text before the link is expected to become
        // the title.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Oceanos https://youtu.be/abc123")
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, share) }
        waitText("Link do YouTube recebido pelo compartilhar.")
        rule.onNodeWithText("Link do YouTube").assertTextContains("https://youtu.be/abc123")
        rule.onNodeWithText("Titulo").assertTextContains("Oceanos")
    }

    @Test
    fun checklistConfirmsAnUncheckAndLetsAnotherLapse() {
        joinApproved()
        groupAtPortal()
        clickIcon("Checklist")
        click("Apresentado")
        waitFor { state.groups.single().presented }
        assertTrue(portalGroup().presented)
        rule.onNodeWithText("Apresentado").assertIsOn()
        click("Apresentado")
        // Unchecking asks for confirmation first; only after "Confirmar" does the portal store
        // false.
        click("Confirmar")
        waitFor { !state.groups.single().presented }
        assertFalse(portalGroup().presented)
        rule.onNodeWithText("Apresentado").assertIsOff()

        click("Oportunidade")
        waitFor { state.groups.single().opportunityGiven }
        click("Oportunidade")
        rule.onNodeWithText("Desmarcar item?").assertExists()
        // The second uncheck dialog is left unanswered for 5 s of main-looper time. It must then
        // vanish with the item still checked at the portal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rule.onNodeWithText("Desmarcar item?").assertDoesNotExist()
        assertTrue(portalGroup().opportunityGiven)
        clickIcon("Fechar checklist")
        rule.onNodeWithText("Grupos salvos").assertExists()
    }

    @Test
    fun capturesAGroupByVoice() {
        joinApproved()
        click("Gravar por voz")
        // The first press only asks for RECORD_AUDIO; once Robolectric grants it, the second press
        // records.
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Gravar por voz")
        // MainActivity's private audioFile is reached by reflection and filled with a plain-text
        // transcript. The portal's ai-capture reads the upload as UTF-8, splits sentences on '.'
        // and names on ',' and " e ". This text therefore yields the church, the group, two
        // pastors and two leaders.
        val recorderFile = MainActivity::class.java.getDeclaredField("audioFile").apply { isAccessible = true }
        (recorderFile.get(rule.activity) as File).writeText("Igreja Batista Central. Grupo Louvor Vivo. Pastores Joao e Maria. Lideres Ana e Bia.")
        click("Parar gravacao")
        waitText("Rascunho por voz")
        click("Aplicar")
        rule.onNodeWithText("Igreja").assertTextContains("Batista Central")
        assertEquals(listOf("Ana", "Bia"), state.leaderNames)

        click("Gravar por voz")
        // Letting 15 s of main-looper time pass without a stop is expected to cancel the recording
        // with the limit message and restore the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitText("Gravacao cancelada: limite de 15 segundos excedido.")
        rule.onNodeWithText("Gravar por voz").assertExists()
    }

    @Test
    fun switchesTabsAndShowsAndClearsMessages() {
        joinApproved()
        click("Músicas")
        rule.onNodeWithText("Louvor do YouTube").assertExists()
        click("Grupos salvos")
        rule.onNodeWithText("Nenhum grupo salvo nesta operacao.").assertExists()
        click("Home")
        // An empty form is refused in the app itself; "Limpar" must then remove that message.
        click("Salvar grupo")
        waitText("Informe a igreja, o grupo e pelo menos um lider.")
        click("Limpar")
        rule.onNodeWithText("Informe a igreja, o grupo e pelo menos um lider.").assertDoesNotExist()
    }
}
