/*
 * Drives the call screening service under Robolectric with a fresh app and a stub contacts
 * provider, and checks the verdict it returns for each incoming call. Each test first stores
 * protection settings through the preference manager. It then calls screen, which hands a built
 * Call.Details to onScreenCall and idles the main looper until the service's background coroutines
 * are finished, so the response and any database writes are complete. assertScreened also reads
 * the newest call log row and compares its number, verdict and rule. setUp must register
 * ContactsStub before creating the service, so the service's contact lookups reach the stub.
 */
package com.sellatra.app

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.telephony.SmsManager
import com.sellatra.app.data.model.Challenge
import com.sellatra.app.data.model.TemporaryAccess
import com.sellatra.app.data.model.TrustedNumber
import com.sellatra.app.service.FalaCallScreeningService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {

    private lateinit var app: FalaApplication
    private lateinit var service: FalaCallScreeningService

    @Before
    fun setUp() {
        // Wipes the database and DataStore first, because both outlive a single test and would
        // carry one test's rows and modes into the next.
        app = freshApp()
        // starred lives in a companion object, so it keeps the previous test's contacts unless it
        // is emptied here.
        ContactsStub.starred.clear()
        Robolectric.setupContentProvider(ContactsStub::class.java, ContactsContract.AUTHORITY)
        service = Robolectric.setupService(FalaCallScreeningService::class.java)
    }

    /**
     * Every call rewrites all three settings, so omitted flags fall back to reincidence off and
     * private calls blocked rather than to whatever the previous call stored.
     */
    private fun settings(mode: String, reincidence: Boolean = false, blockPrivate: Boolean = true) = runBlocking {
        app.preferenceManager.setProtectionMode(mode)
        app.preferenceManager.setReincidenceEnabled(reincidence)
        app.preferenceManager.setBlockPrivate(blockPrivate)
    }

    /** Hands the call to the service as telecom does and waits, idling the main looper, until all its work is done. */
    private fun screen(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): Boolean {
        // A null number gives the call no handle, which is how these tests make a private call.
        val details = CallDetailsBuilder.newBuilder().setCallDirection(direction)
            .setHandle(number?.let { Uri.fromParts("tel", it, null) }).build()
        service.onScreenCall(details)
        // ioScope is private, so it is read by reflection; waiting on its job's children covers
        // every coroutine the service launched for this call.
        val work = (FalaCallScreeningService::class.java.getDeclaredField("ioScope")
            .apply { isAccessible = true }.get(service) as CoroutineScope).coroutineContext.job
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (work.children.any { it.isActive } && System.currentTimeMillis() < deadline && Thread.sleep(5) == Unit)
        val answer = shadowOf(service).lastRespondToCallInput.get()
        // Checks that the recorded response belongs to this call's details, not to an earlier
        // screen call.
        assertSame(details, answer.callDetails)
        return !answer.callResponse.disallowCall
    }

    private fun assertScreened(number: String?, allowed: Boolean, rule: String, logged: String) {
        assertEquals(rule, allowed, screen(number))
        // The highest id is the row written last, so this reads the event for the call just
        // screened.
        val event = runBlocking { app.database.callLogDao().getAllEvents().first().maxBy { it.id } }
        // The three fields are compared as one list, so a failure shows number, verdict and rule
        // together, with the expected rule as the message.
        assertEquals(listOf(logged, allowed, rule), listOf(event.number, event.isAllowed, event.ruleResponsible))
    }

    @Test
    fun outgoingAndPrivateCalls() {
        // An outgoing call is allowed and leaves the call log empty.
        assertTrue(screen("11999990000", Call.Details.DIRECTION_OUTGOING))
        assertTrue(runBlocking { app.database.callLogDao().getAllEvents().first() }.isEmpty())

        settings("PROTEGIDO")
        // A private call is logged with an empty number.
        assertScreened(null, false, "NUMERO_PRIVADO", "")
        settings("PROTEGIDO", blockPrivate = false)
        assertScreened(null, true, "NORMAL", "")
        settings("NORMAL")
        assertScreened(null, true, "NORMAL", "")
        // The formatted number is logged in its normalized form, with the country code and
        // punctuation removed.
        assertScreened("+55 11 99999-0000", true, "MODO_NORMAL", "11999990000")
    }

    @Test
    fun contactsAndFavourites() {
        // The value becomes the STARRED column: 1 marks a favourite, 0 a plain contact.
        ContactsStub.starred["11911110000"] = 1
        ContactsStub.starred["11922220000"] = 0
        settings("PROTEGIDO")
        // A plain contact passes in PROTEGIDO and FECHADO, but in NAO_PERTURBE only the favourite
        // is let through.
        assertScreened("11922220000", true, "CONTATO", "11922220000")
        settings("FECHADO")
        assertScreened("11922220000", true, "CONTATO", "11922220000")
        settings("NAO_PERTURBE")
        assertScreened("11911110000", true, "CONTATO_FAVORITO", "11911110000")
        assertScreened("11922220000", false, "NAO_PERTURBE_BLOQUEIO", "11922220000")
    }

    @Test
    fun closedModeTrustedNumbersAndTemporaryAccess() {
        runBlocking {
            app.database.whitelistDao().insertTrustedNumber(TrustedNumber("11933330000", "Ana"))
            val now = System.currentTimeMillis()
            // One grant expires a minute from now; the next one expired 1 ms ago.
            app.database.whitelistDao().insertTemporaryAccess(TemporaryAccess("11944440000", "Jose", expiresAt = now + 60_000))
            app.database.whitelistDao().insertTemporaryAccess(TemporaryAccess("11955550000", "Jose", expiresAt = now - 1))
        }
        settings("FECHADO")
        assertScreened("+55 (11) 93333-0000", true, "LISTA_BRANCA", "11933330000")
        // In FECHADO only the trusted list passes, so a still-valid temporary access is blocked.
        assertScreened("11944440000", false, "MODO_FECHADO", "11944440000")
        settings("PROTEGIDO")
        assertScreened("11933330000", true, "LISTA_BRANCA", "11933330000")
        assertScreened("11944440000", true, "ACESSO_TEMPORARIO", "11944440000")
        // The expired grant counts as unknown, not as temporary access.
        assertScreened("11955550000", false, "DESCONHECIDO_BLOQUEADO", "11955550000")
    }

    @Test
    fun reincidenceReleasesAtTheLimit() {
        // With a limit of 2 and the SMS challenge off, the first two calls are blocked and the
        // third is released.
        runBlocking { app.preferenceManager.setReincidenceCallsLimit(2); app.preferenceManager.setSmsChallengeEnabled(false) }
        settings("PROTEGIDO", reincidence = true)
        assertScreened("11966660000", false, "DESCONHECIDO_BLOQUEADO", "11966660000")
        assertScreened("11966660000", false, "DESCONHECIDO_BLOQUEADO", "11966660000")
        assertScreened("11966660000", true, "REINCIDENCIA_LIBERADO", "11966660000")
        // Releasing the number also stores a temporary access that is active now.
        assertNotNull(runBlocking { app.database.whitelistDao().getActiveTemporaryAccess("11966660000", System.currentTimeMillis()) })

        // With reincidence off, the same number stays blocked however often it calls.
        settings("PROTEGIDO", reincidence = false)
        assertScreened("11977770000", false, "DESCONHECIDO_BLOQUEADO", "11977770000")
        assertScreened("11977770000", false, "DESCONHECIDO_BLOQUEADO", "11977770000")
        assertScreened("11977770000", false, "DESCONHECIDO_BLOQUEADO", "11977770000")
        // EMERGENCIA releases the fourth call with the reincidence rule even though reincidence is
        // switched off.
        settings("EMERGENCIA", reincidence = false)
        assertScreened("11977770000", true, "REINCIDENCIA_LIBERADO", "11977770000")
    }

    @Test
    fun blockedCallPostsNotificationOnTheAppsChannel() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // The channel already exists before any call, so it is created when the app starts.
        assertNotNull(manager.getNotificationChannel("fala_ai_blocked_calls"))
        val notifications = shadowOf(manager)
        settings("NORMAL")
        screen("11988880000")
        // An allowed call in NORMAL posts no notification.
        assertTrue(notifications.allNotifications.isEmpty())

        settings("FECHADO")
        screen("11988880000")
        // single() also checks that the blocked call posted exactly one notification.
        val posted = notifications.allNotifications.single()
        assertEquals("fala_ai_blocked_calls", posted.channelId)
        assertEquals(R.drawable.logo, posted.smallIcon.resId)
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT)!!.contains("11988880000"))
    }

    @Test
    fun smsChallengeHonoursModeCooldownAndAttempts() {
        // Shadows the SmsManager that the service obtains, so challenge texts sent by the service
        // are recorded here.
        val sms = shadowOf(service.getSystemService(SmsManager::class.java))
        val challenges = app.database.challengeDao()
        settings("FECHADO")
        screen("11900001111")
        runBlocking { app.preferenceManager.setSmsChallengeEnabled(false) }
        settings("PROTEGIDO")
        screen("11900001111")
        // Null after both calls: no SMS went out for the FECHADO call or for the PROTEGIDO call
        // with the challenge off.
        assertNull(sms.lastSentTextMessageParams)

        runBlocking { app.preferenceManager.setSmsChallengeEnabled(true) }
        screen("+55 11 90000-1111")
        // The text goes to the normalized number even though the call came in formatted.
        assertEquals("11900001111", sms.lastSentTextMessageParams.destinationAddress)
        val sent = runBlocking { challenges.getChallenge("11900001111") }!!
        assertEquals(listOf("ENVIADO", 1), listOf(sent.result, sent.attempts))

        sms.clearLastSentTextMessageParams()
        // An immediate second call from the same number sends nothing, because the challenge is
        // still cooling down.
        screen("11900001111")
        assertNull("cooldown", sms.lastSentTextMessageParams)

        val sixMinutesAgo = System.currentTimeMillis() - 6 * 60_000
        // The stored challenge is dated six minutes ago, so the next call sends again and raises
        // attempts from 2 to 3.
        runBlocking { challenges.insertChallenge(Challenge("11900001111", sixMinutesAgo, null, "ENVIADO", 2)) }
        screen("11900001111")
        assertEquals(3, runBlocking { challenges.getChallenge("11900001111") }!!.attempts)

        sms.clearLastSentTextMessageParams()
        runBlocking { challenges.insertChallenge(Challenge("11900001111", sixMinutesAgo, null, "ENVIADO", 3)) }
        screen("11900001111")
        // With 3 attempts already recorded, no further SMS is sent.
        assertNull("attempts", sms.lastSentTextMessageParams)
    }
}
