/*
 * Handles SMS replies to a caller-verification challenge. If the sender has a challenge still
 * marked "ENVIADO" and the reply contains the main name or a nickname of an active identity, the
 * number gets temporary access and an SMS confirmation; otherwise a failed attempt is counted.
 * onReceive checks the intent, then runs the database work in an IO coroutine, and goAsync keeps
 * the broadcast alive until then. normalizeText is applied to the reply and to every stored name,
 * so accents, case, punctuation and spacing do not affect matching.
 */
package com.sellatra.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.sellatra.app.FalaApplication
import com.sellatra.app.data.model.TemporaryAccess
import com.sellatra.app.util.PhoneNormalizer
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SmsReceiver : BroadcastReceiver() {

    /**
     * Returns to the system right away. The pending result is finished only after the coroutine
     * ends, whether it returns early, succeeds or throws.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        // An empty PDU array ends processing before any database access.
        if (messages!!.isEmpty()) return

        val appContext = context.applicationContext as FalaApplication
        val database = appContext.database
        val preferenceManager = appContext.preferenceManager

        // Use goAsync to safely perform coroutine operations in a BroadcastReceiver
        val pendingResult = goAsync()
        val coroutineScope = CoroutineScope(Dispatchers.IO)

        coroutineScope.launch {
            try {
                val challengeDao = database.challengeDao()
                val whitelistDao = database.whitelistDao()
                val identityDao = database.identityDao()

                // Only the first part's address is used. A missing address becomes an empty string
                // before normalization.
                val senderRaw = messages[0].displayOriginatingAddress ?: ""
                val normalizedSender = PhoneNormalizer.normalize(senderRaw)

                // Check for pending challenge associated with this sender
                val pendingChallenge = challengeDao.getChallenge(normalizedSender)
                // Only challenges still in "ENVIADO" are answered. Once a challenge is "SUCESSO"
                // or "FALHOU", or if none exists, further replies change nothing.
                if (pendingChallenge == null || pendingChallenge.result != "ENVIADO") {
                    return@launch
                }

                // Combine all parts of the SMS message body
                val fullMessageBody = messages.joinToString("") { it.displayMessageBody ?: "" }
                // The normalized text is used only for matching. The raw body is what gets stored
                // as responseText.
                val cleanInputText = normalizeText(fullMessageBody)

                // Match input against active identities
                val activeIdentities = identityDao.getActiveIdentitiesSync()
                var isMatch = false
                var matchedName = ""

                // Identities are checked in the order the DAO returns them, and the first hit
                // wins. Matching is by substring, not whole word: a nickname "ana" is found in
                // "joana".
                for (identity in activeIdentities) {
                    val mainNameClean = normalizeText(identity.mainName)
                    // Nicknames are comma-separated. Entries that normalize to empty are dropped,
                    // because every text contains the empty string and they would match any reply.
                    val nicknamesClean = identity.nicknames.split(",")
                        .map { normalizeText(it) }
                        .filter { it.isNotEmpty() }

                    // Check if input contains the main name
                    if (mainNameClean.isNotEmpty() && cleanInputText.contains(mainNameClean)) {
                        isMatch = true
                        matchedName = identity.mainName
                        break
                    }

                    // Check if input contains any of the nicknames
                    for (nick in nicknamesClean) {
                        if (cleanInputText.contains(nick)) {
                            isMatch = true
                            matchedName = identity.mainName
                            break
                        }
                    }
                    // The inner break leaves only the nickname loop, so this one is needed to stop
                    // scanning identities.
                    if (isMatch) break
                }

                if (isMatch) {
                    // Match!
                    val durationMin = preferenceManager.temporaryAuthDurationFlow.first()
                    // Converts minutes to milliseconds, e.g. 30 gives 1,800,000 ms added to now.
                    val expiresAt = System.currentTimeMillis() + (durationMin * 60 * 1000)

                    // 1. Insert into TemporaryAccess table
                    whitelistDao.insertTemporaryAccess(
                        TemporaryAccess(
                            number = normalizedSender,
                            authorizedName = matchedName,
                            expiresAt = expiresAt
                        )
                    )

                    // 2. Update Challenge status to SUCESSO
                    challengeDao.insertChallenge(
                        pendingChallenge.copy(
                            responseText = fullMessageBody,
                            result = "SUCESSO",
                            timestamp = System.currentTimeMillis()
                        )
                    )

                    // 3. Send success confirmation SMS back
                    val confirmMessage = "Obrigado. Seu numero foi autorizado temporariamente por $durationMin minutos. Ligue novamente."
                    // Sent to the raw address after both writes. A send failure is caught inside
                    // sendSmsResponse and does not revoke the access.
                    sendSmsResponse(context, senderRaw, confirmMessage)
                    
                    Log.i("SmsReceiver", "Desafio respondido com sucesso por $normalizedSender (Nome: $matchedName)")
                } else {
                    // No match
                    val newAttempts = pendingChallenge.attempts + 1

                    // 4. Record the answer and update status
                    val status = if (newAttempts >= 3) "FALHOU" else "ENVIADO"
                    // With attempts 2, newAttempts is 3 and the status becomes "FALHOU", which the
                    // check above then ignores. With 0, the status becomes 1 and stays "ENVIADO".
                    challengeDao.insertChallenge(
                        pendingChallenge.copy(
                            responseText = fullMessageBody,
                            result = status,
                            attempts = newAttempts,
                            timestamp = System.currentTimeMillis()
                        )
                    )
                    Log.w("SmsReceiver", "Desafio incorreto para $normalizedSender. Tentativa $newAttempts/3.")
                }

            } catch (e: Exception) {
                // Writes are not rolled back. If the challenge update throws, the TemporaryAccess
                // row already exists.
                Log.e("SmsReceiver", "Erro ao processar SMS recebido", e)
            } finally {
                // Runs on every path, including the early return, so the broadcast is always
                // released.
                pendingResult.finish()
            }
        }
    }

    /**
     * Example: "José-Maria!" decomposes é into e plus a mark, drops the mark, and removes "-" and
     * "!", giving "josemaria". Hyphens join words, and letters outside a-z are removed entirely.
     */
    private fun normalizeText(text: String): String {
        // Normalize to decompose accents, then clean whitespace/marks
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
        return decomposed.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9\\s]"), "") // Remove punctuation/symbols
            .replace(Regex("\\s+"), " ") // Collapse whitespace
            .trim()
    }

    private fun sendSmsResponse(context: Context, number: String, message: String) {
        try {
            // API 31 and above gets SmsManager from the system service; older versions use the
            // deprecated default instance.
            val smsManager = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                context.getSystemService(android.telephony.SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                android.telephony.SmsManager.getDefault()
            }
            // Null sent and delivery intents mean no delivery tracking. Errors are logged, not
            // rethrown.
            smsManager.sendTextMessage(number, null, message, null, null)
        } catch (e: Exception) {
            Log.e("SmsReceiver", "Erro ao enviar SMS de confirmação", e)
        }
    }
}
