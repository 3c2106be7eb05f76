/*
 * Starts MainActivity the way the launcher does, with the call screening role made available. It
 * then checks that the activity asks for the role and for four permissions. It opens each tab
 * through Compose and saves a full-screen PNG of each one under target/screens. The final check
 * confirms the history tab is the one left showing.
 */
package com.sellatra.app

import android.Manifest
import android.app.role.RoleManager
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app started as the launcher starts it, each tab opened and
 * written to target/screens/ as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsAsksForRoleAndPermissionsAndShowsEachTab() {
        val app = freshApp()
        // Without this role being available, the activity would have no role to request, and the
        // second check would find no request.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        // setup() takes the activity through create, start and resume, so the requests made on
        // start are already recorded.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The permissions dialog is started last, over the role request.
        val permissions = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(
            listOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.POST_NOTIFICATIONS
            ),
            permissions.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList()
        )
        // The next recorded request is the role request.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // The path is relative to the working directory of the test run.
        val dir = File("target/screens").apply { mkdirs() }
        listOf("Proteção", "Confiáveis", "Identidades", "Histórico").forEach { tab ->
            compose.onNodeWithText(tab).performClick()
            compose.waitForIdle()
            File(dir, "$tab.png").outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        // The clear button shows that the last tab opened, Histórico, is still showing.
        compose.onNodeWithText("Limpar histórico").assertExists()
    }
}
