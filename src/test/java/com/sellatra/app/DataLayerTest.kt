/*
 * Checks the whitelist DAO and the preference manager on a fresh app. Trusted numbers are found
 * only by their exact stored number, and a temporary access counts as active only before its
 * expiry time. A protection mode that is stored can be read back from its flow.
 */
package com.sellatra.app

import com.sellatra.app.data.model.TemporaryAccess
import com.sellatra.app.data.model.TrustedNumber
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    @Test
    fun databaseAndSettingsAsTheAppJoinsThem() = runBlocking {
        val app = freshApp()
        val dao = app.database.whitelistDao()

        dao.insertTrustedNumber(TrustedNumber("11999998888", "Ana"))
        assertEquals("Ana", dao.getTrustedNumber("11999998888")?.name)
        assertNull(dao.getTrustedNumber("21999998888"))

        dao.insertTemporaryAccess(TemporaryAccess("11911112222", "Jose", startedAt = 0, expiresAt = 1_000))
        assertEquals("Jose", dao.getActiveTemporaryAccess("11911112222", 999)?.authorizedName)
        // At time 1 000, which equals expiresAt, the grant is no longer active, so expiry is
        // exclusive: 999 finds it, 1 000 does not.
        assertNull(dao.getActiveTemporaryAccess("11911112222", 1_000))

        app.preferenceManager.setProtectionMode("FECHADO")
        assertEquals("FECHADO", app.preferenceManager.protectionModeFlow.first())
    }
}
