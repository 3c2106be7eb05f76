/*
 * Delivers hand-built SMS PDUs to the receiver registered in the manifest and checks how a reply
 * to a pending challenge is handled. setUp sets a 15-minute temporary authorization and stores one
 * active identity with nicknames and one inactive identity. receive broadcasts the SMS intent,
 * then idles the main looper until the receiver's pending result completes. Tests then read the
 * challenge row and any active temporary access, and look at the SMS the receiver sent back.
 */
package com.sellatra.app

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import com.sellatra.app.data.model.AuthorizedIdentity
import com.sellatra.app.data.model.Challenge
import com.sellatra.app.service.SmsReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReplyTest {

    private lateinit var app: FalaApplication

    @Before
    fun setUp() = runBlocking {
        app = freshApp()
        app.preferenceManager.setTemporaryAuthDuration(15)
        app.database.identityDao().insertIdentity(AuthorizedIdentity(mainName = "Jose", nicknames = "Pepe, Zezinho"))
        // Ana is inactive, so a reply naming her must not be accepted.
        app.database.identityDao().insertIdentity(AuthorizedIdentity(mainName = "Ana", nicknames = "", isActive = false))
    }

    /**
     * A getter, so each read takes the shadow of the SmsManager as it is now.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))

    private fun challenge(number: String) = runBlocking { app.database.challengeDao().getChallenge(number) }

    private fun access(number: String) =
        runBlocking { app.database.whitelistDao().getActiveTemporaryAccess(number, System.currentTimeMillis()) }

    /** An SMS-DELIVER PDU (3GPP, UCS-2 text) from an international number. */
    private fun pdu(from: String, text: String): ByteArray {
        val digits = from.filter { it.isDigit() }
        // Digits are packed two per byte with the pair swapped, padding an odd count with F:
        // 5511988887777 becomes 5511988887777F, and its pair 98 becomes the byte 0x89.
        val bcd = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val body = text.toByteArray(Charsets.UTF_16BE)
        val timestamp = byteArrayOf(0x62, 0x21, 0x21, 0x12, 0, 0, 0)
        // The address length byte counts digits, not bytes, so 13 digits go into 7 bytes.
        return byteArrayOf(0, 0x04, digits.length.toByte(), 0x91.toByte()) + bcd + byteArrayOf(0, 0x08) +
            timestamp + byteArrayOf(body.size.toByte()) + body
    }

    /** Delivers the SMS as the system does, to the receiver that the manifest registers, and waits until it has finished. */
    private fun receive(from: String, text: String) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu(from, text))).putExtra("format", "3gpp")
        // single() checks that the manifest registers exactly one receiver for this action.
        val receiver = shadowOf(app).getReceiversForIntent(intent).single() as SmsReceiver
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver's pending result completes when it finishes, so the loop waits on that for
        // up to 10 s.
        val done = shadowOf(shadowOf(receiver).originalPendingResult).future
        val deadline = System.currentTimeMillis() + 10_000
        while (!done.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done.isDone)
    }

    @Test
    fun replyNamingAnIdentityGrantsTemporaryAccess() {
        runBlocking { app.database.challengeDao().insertChallenge(Challenge("11988887777", 0, null, "ENVIADO")) }
        val before = System.currentTimeMillis()
        // Upper case with an accent still matches the identity Jose.
        receive("+5511988887777", "Oi, quero falar com JOSÉ")

        val granted = access("11988887777")!!
        assertEquals("Jose", granted.authorizedName)
        // The expiry must fall 15 minutes after a moment between before and now.
        assertTrue(granted.expiresAt in before + 15 * 60_000..System.currentTimeMillis() + 15 * 60_000)
        val answered = challenge("11988887777")!!
        assertEquals(listOf("SUCESSO", "Oi, quero falar com JOSÉ"), listOf(answered.result, answered.responseText))
        // The confirmation goes back to the sender in the form it arrived in, and it states the 15
        // minutes granted.
        assertEquals("+5511988887777", sms.lastSentTextMessageParams.destinationAddress)
        assertTrue(sms.lastSentTextMessageParams.text.contains("15 minutos"))

        runBlocking { app.database.challengeDao().insertChallenge(Challenge("11966665555", 0, null, "ENVIADO")) }
        // A nickname in lower case matches the identity as well.
        receive("+5511966665555", "é o pepe")
        assertEquals("Jose", access("11966665555")!!.authorizedName)
    }

    @Test
    fun wrongRepliesCountAttemptsUntilTheChallengeFails() {
        runBlocking {
            // A name with no Latin letters normalizes to "", which must not match every reply.
            app.database.identityDao().insertIdentity(AuthorizedIdentity(mainName = "Σοφία", nicknames = ""))
            app.database.challengeDao().insertChallenge(Challenge("11988887777", 0, null, "ENVIADO"))
        }
        receive("+5511988887777", "Quero falar com a Ana")
        // A reply naming only the inactive Ana leaves the challenge open with 2 attempts; the next
        // wrong reply ends it as FALHOU with 3.
        assertEquals(listOf("ENVIADO", 2), challenge("11988887777")!!.let { listOf(it.result, it.attempts) })
        receive("+5511988887777", "Maria")
        assertEquals(listOf("FALHOU", 3), challenge("11988887777")!!.let { listOf(it.result, it.attempts) })
        assertNull(access("11988887777"))
        // A failed challenge grants nothing and sends no reply.
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test
    fun senderWithoutPendingChallengeIsIgnored() {
        // A reply from a number with no challenge stores nothing and sends nothing.
        receive("+5511988887777", "Jose")
        assertNull(challenge("11988887777"))
        assertNull(access("11988887777"))
        assertNull(sms.lastSentTextMessageParams)
    }
}
