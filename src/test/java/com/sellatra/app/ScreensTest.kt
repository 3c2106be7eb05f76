/*
 * Drives MainActivity's Compose screens under Robolectric and checks what each UI action stores.
 * Rule order matters: the data rule empties the app before the compose rule launches the activity,
 * so each screen starts from empty tables and default settings. UI writes finish in the
 * background, so checks poll the database or preferences through waitUntilStored rather than
 * reading them once. Lists on screen are awaited with waitForText, and their order is compared
 * through node positions with top.
 */
package com.sellatra.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sellatra.app.data.model.CallEvent
import com.sellatra.app.data.model.TemporaryAccess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private lateinit var app: FalaApplication

    /**
     * Order 0 runs freshApp before the activity is created at order 1; reversed, the activity
     * would start on the previous test's data.
     */
    @get:Rule(order = 0)
    val data = object : ExternalResource() {
        override fun before() { app = freshApp() }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun <T> waitUntilStored(expected: T, read: suspend FalaApplication.() -> T) {
        // Polls for up to 5 s; read runs with the app as its receiver, so lambdas can use database
        // and preferenceManager directly.
        compose.waitUntil(5_000) { runBlocking { app.read() } == expected }
    }

    private fun waitForText(text: String, shown: Boolean = true) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }
    }

    /**
     * A node's top edge within the root; a smaller value means the node sits higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun protectionSettingsAreSaved() {
        compose.onNodeWithText("FECHADO").performClick()
        compose.onNodeWithText("Desafio por SMS").performClick()
        compose.onNodeWithText("Chamadas para liberar").performScrollTo().performTextReplacement("4")
        // A non-numeric entry for the reincidence window.
        compose.onNodeWithText("Janela de reincidência (minutos)").performScrollTo().performTextReplacement("dez")

        val pref = app.preferenceManager
        waitUntilStored(listOf("FECHADO", false, 4)) {
            listOf(pref.protectionModeFlow.first(), pref.smsChallengeEnabledFlow.first(), pref.reincidenceCallsLimitFlow.first())
        }
        // After the non-numeric entry the window still reads 5 minutes.
        assertEquals(5, runBlocking { pref.reincidenceMinutesFlow.first() })
    }

    @Test
    fun trustedNumbersAreAddedNormalizedAndRemoved() {
        compose.onNodeWithText("Confiáveis").performClick()
        // The add button is disabled while the fields are empty.
        compose.onNodeWithText("Adicionar número").assertIsNotEnabled()
        for ((number, name) in listOf("+55 (11) 99999-8888" to "Ana", "21988887777" to "Bia")) {
            compose.onNodeWithText("Número").performTextInput(number)
            compose.onNodeWithText("Nome").performTextInput(name)
            compose.onNodeWithText("Adicionar número").performClick()
        }
        // The formatted entry is stored normalized, as 11999998888.
        waitUntilStored(setOf("11999998888", "21988887777")) { database.whitelistDao().getAllTrustedNumbersSync().map { it.number }.toSet() }

        waitForText("Bia")
        // The remove button is found by a content description that carries the number.
        compose.onNodeWithContentDescription("Remover 21988887777").performClick()
        waitUntilStored(listOf("Ana")) { database.whitelistDao().getAllTrustedNumbersSync().map { it.name } }
    }

    @Test
    fun temporaryAccessIsRevoked() {
        val dao = app.database.whitelistDao()
        runBlocking { dao.insertTemporaryAccess(TemporaryAccess("11977776666", "Jose", expiresAt = System.currentTimeMillis() + 600_000)) }
        compose.onNodeWithText("Confiáveis").performClick()
        waitForText("11977776666")
        compose.onNodeWithContentDescription("Revogar 11977776666").performClick()
        // Polls until the grant is no longer returned as active.
        waitUntilStored(null) { dao.getActiveTemporaryAccess("11977776666", System.currentTimeMillis()) }
    }

    @Test
    fun identitiesAreListedByNameAddedAndRemoved() {
        compose.onNodeWithText("Identidades").performClick()
        compose.onNodeWithText("Adicionar identidade").assertIsNotEnabled()
        for ((name, nicknames) in listOf("Zeca" to "Zé, Zezinho", "Ana" to "Aninha")) {
            compose.onNodeWithText("Nome principal").performTextInput(name)
            compose.onNodeWithText("Apelidos (separados por vírgula)").performTextInput(nicknames)
            compose.onNodeWithText("Adicionar identidade").performClick()
        }
        waitForText("Zeca")
        waitForText("Ana")
        // Ana is shown above Zeca even though she was added second, so identities are listed by
        // name.
        assertTrue(top("Ana") < top("Zeca"))

        compose.onNodeWithContentDescription("Remover Zeca").performClick()
        waitUntilStored(listOf("Ana")) { database.identityDao().getActiveIdentitiesSync().map { it.mainName } }
    }

    @Test
    fun historyListsNewestFirstAndClears() {
        val dao = app.database.callLogDao()
        runBlocking {
            // The private call is stored with an empty number and the older timestamp.
            dao.insertEvent(CallEvent(number = "", timestamp = 1_000, isAllowed = false, ruleResponsible = "NUMERO_PRIVADO"))
            dao.insertEvent(CallEvent(number = "11999998888", timestamp = 2_000, isAllowed = true, ruleResponsible = "LISTA_BRANCA"))
        }
        compose.onNodeWithText("Histórico").performClick()
        waitForText("Número Privado")
        // The newer event is shown above the older one.
        assertTrue(top("11999998888") < top("Número Privado"))
        compose.onNodeWithText("Bloqueada").assertExists()

        compose.onNodeWithText("Limpar histórico").performClick()
        waitForText("Número Privado", shown = false)
        // After clearing, the blocked count from time 0 reads 0.
        waitUntilStored(0) { database.callLogDao().getBlockedCallsCountSince("", 0) }
    }
}
