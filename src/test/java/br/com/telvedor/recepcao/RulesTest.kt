/*
 * Checks, without the UI, the rules the job tests rely on: the operation-code and YouTube share
 * parsers, the order of submitAuth's checks, and submitGroup's required fields and name trimming.
 * It also covers how sync keeps or resets the selected group, and AppRepository's per-account
 * theme with its fallbacks. View models are built on the Robolectric application and talk to the
 * portal from portalRule, and waitFor drives the main looper until their answers land.
 */
package br.com.telvedor.recepcao

import br.com.telvedor.recepcao.data.model.ThemeMode
import br.com.telvedor.recepcao.data.repository.AppRepository
import br.com.telvedor.recepcao.ui.screens.AuthMode
import br.com.telvedor.recepcao.util.OperationCodeParser
import br.com.telvedor.recepcao.util.SharedVideoPayload
import br.com.telvedor.recepcao.util.YouTubeShareParser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: parsers, form checks, group selection on sync and the theme per account. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val portalRule = PortalRule()

    private val portal get() = portalRule.portal
    private val app get() = RuntimeEnvironment.getApplication()

    /** Registers and asks to join through one view model, approves, and returns a fresh one whose start sync saw the approval. */
    private fun approvedViewModel(): MainViewModel {
        // The first view model only registers and sends the join request; it is not used
        // afterwards.
        MainViewModel(app).run {
            switchAuthMode(AuthMode.Register)
            updateDisplayName("Ana")
            updateEmail("ana@igreja.org")
            updatePassword("segredo1")
            updatePasswordConfirm("segredo1")
            submitAuth()
            waitFor { uiState.value.authToken != null }
            updateOperationCode("AB12")
            submitOperationRequest()
        }
        // The request is sent asynchronously, so approval waits until the portal has it.
        waitFor { synchronized(portal) { portal.requests.isNotEmpty() } }
        portalRule.approveRequest()
        // The fresh view model's start must load the saved token and see "approved", so the tests
        // get a device ready to save groups.
        return MainViewModel(app).also { vm -> waitFor { vm.uiState.value.session?.access?.status == "approved" } }
    }

    private fun MainViewModel.syncNow() {
        // A dummy error is set first, so a finished sync shows as errorMessage going back to null.
        // This relies on a successful sync clearing the error.
        showError("-")
        sync()
        waitFor { uiState.value.errorMessage == null }
    }

    @Test
    fun operationCodeParser() {
        // Blank input gives null. A leading RECEPCPJC with '|' or ':' is dropped ignoring case,
        // and a code= query value is taken even after other parameters. The result is trimmed and
        // upper-cased. A bare prefix with nothing after it is kept whole, as "RECEPCPJC:".
        assertNull(OperationCodeParser.parse("  "))
        assertEquals("AB12", OperationCodeParser.parse("RECEPCPJC|ab12"))
        assertEquals("AB12", OperationCodeParser.parse("recepcpjc:ab12"))
        assertEquals("RECEPCPJC:", OperationCodeParser.parse("recepcpjc:"))
        assertEquals("AB12", OperationCodeParser.parse("https://portal.example/join?code=ab12"))
        assertEquals("CD34", OperationCodeParser.parse("https://portal.example/join?op=1&code=cd34"))
        assertEquals("AB12", OperationCodeParser.parse(" ab12 "))
    }

    @Test
    fun youTubeShareParser() {
        val url = "https://youtu.be/abc123"
        // Blank text, or text with no link, gives null. A lone link gives no title, and a line
        // above the link becomes the title.
        assertNull(YouTubeShareParser.parse(" "))
        assertNull(YouTubeShareParser.parse("Oceanos, sem link"))
        assertEquals(SharedVideoPayload(url, null), YouTubeShareParser.parse(" $url "))
        assertEquals(SharedVideoPayload(url, "Oceanos"), YouTubeShareParser.parse("Oceanos\n$url"))
    }

    @Test
    fun submitAuthChecksInOrder() {
        val vm = MainViewModel(app)
        fun expect(message: String) {
            vm.submitAuth()
            assertEquals(message, vm.uiState.value.errorMessage)
        }
        // Expected order of checks: first a blank e-mail or empty password (a lone space counts as
        // blank); then, in Register mode, the name and the password match; last the e-mail format,
        // where "ana" fails. Login mode skips the name and match checks, so a blank name and
        // mismatched passwords still reach the e-mail check.
        vm.switchAuthMode(AuthMode.Register)
        vm.updateEmail(" ")
        vm.updatePassword("a")
        vm.updatePasswordConfirm("b")
        expect("Informe e-mail e senha.")
        vm.updateEmail("ana")
        vm.updatePassword("")
        expect("Informe e-mail e senha.")
        vm.updatePassword("a")
        expect("Informe seu nome para criar a conta.")
        vm.updateDisplayName("Ana")
        expect("As senhas nao conferem.")
        vm.updatePasswordConfirm("a")
        expect("Informe um e-mail valido.")
        vm.updateDisplayName("")
        vm.updatePasswordConfirm("b")
        vm.switchAuthMode(AuthMode.Login)
        expect("Informe um e-mail valido.")
    }

    @Test
    fun submitGroupRequiresFieldsAndDropsBlankNames() {
        val vm = approvedViewModel()
        // Each triple blanks one of church, group or first leader, with a space counting as blank.
        // Each must get the same refusal; clearMessages first makes sure the assert sees this
        // round's error.
        listOf(Triple(" ", "Louvor", "Bia"), Triple("Batista", " ", "Bia"), Triple("Batista", "Louvor", " ")).forEach { (church, group, leader) ->
            vm.clearMessages()
            vm.updateChurchName(church)
            vm.updateGroupName(group)
            vm.updateLeader(0, leader)
            vm.submitGroup()
            assertEquals("Informe a igreja, o grupo e pelo menos um lider.", vm.uiState.value.errorMessage)
        }
        // Church and group keep the values from the last triple. Pastor field 0 stays empty while
        // field 1 holds a padded name, and an empty leader field follows a padded leader. The
        // portal should receive one trimmed name in each list.
        vm.addPastorField()
        vm.updatePastor(1, " Ana ")
        vm.updateLeader(0, " Bia ")
        vm.addLeaderField()
        vm.submitGroup()
        waitFor { vm.uiState.value.statusMessage == "Grupo salvo com sucesso." }
        synchronized(portal) {
            assertEquals(listOf("Ana"), portal.groups.single().pastorNames)
            assertEquals(listOf("Bia"), portal.groups.single().leaderNames)
        }
    }

    @Test
    fun syncKeepsPresentSelectionElseFirstGroup() {
        val vm = approvedViewModel()
        val (first, second) = listOf("Louvor", "Coral").map { name ->
            val body = JSONObject().put("church_name", "Batista").put("group_name", name).put("leader_names", JSONArray(listOf("Bia")))
            portalRule.post("api/groups/create.php", body, vm.uiState.value.authToken).getJSONObject("group").getLong("id")
        }
        // A selection still present after sync is kept. Id 9999, which no group has, falls back to
        // the first group in the portal's order.
        vm.selectGroup(second)
        vm.syncNow()
        assertEquals(second, vm.uiState.value.selectedGroupId)
        vm.selectGroup(9999)
        vm.syncNow()
        assertEquals(first, vm.uiState.value.selectedGroupId)
    }

    @Test
    fun themePerAccountFallsBackToGlobalThenDark() {
        val repository = AppRepository(app)
        // With nothing saved, the theme is Dark. Each save is expected to also set the global
        // value, so an account with no entry of its own (c@x) gets the last saved mode, Light,
        // while b@x keeps its own Dark.
        assertEquals(ThemeMode.Dark, repository.loadThemeMode("a@x"))
        repository.saveThemeMode(ThemeMode.Dark, "b@x")
        repository.saveThemeMode(ThemeMode.Light, "a@x")
        assertEquals(ThemeMode.Light, repository.loadThemeMode("a@x"))
        assertEquals(ThemeMode.Dark, repository.loadThemeMode("b@x"))
        assertEquals(ThemeMode.Light, repository.loadThemeMode("c@x"))
    }
}
