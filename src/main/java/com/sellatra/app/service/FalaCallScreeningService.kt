/*
 * Screens phone calls by checking the user's protection settings against an ordered chain of
 * rules, then records each decision for incoming calls and answers the telecom framework. Calls
 * that are not incoming are allowed right away on the calling thread. Incoming calls are decided
 * on an IO coroutine, which reads the current preference values, queries the device contacts and
 * the app database, and stops at the first rule that matches. Each incoming decision ends in
 * logCallAndRespond, which stores a CallEvent, shows a notification for blocks and responds on the
 * main thread. Unknown callers in PROTEGIDO mode may also get a rate-limited SMS challenge after
 * the block.
 */
package com.sellatra.app.service

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.SmsManager
import android.util.Log
import com.sellatra.app.FalaApplication
import com.sellatra.app.data.FalaDatabase
import com.sellatra.app.data.model.CallEvent
import com.sellatra.app.data.model.Challenge
import com.sellatra.app.data.model.TemporaryAccess
import com.sellatra.app.util.PhoneNormalizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class FalaCallScreeningService : CallScreeningService() {

    /**
     * Runs database and contact queries off the main thread; onScreenCall returns before the
     * decision, and the response is sent later from this scope.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    override fun onScreenCall(callDetails: Call.Details) {
        val direction = callDetails.callDirection
        // Calls that are not incoming are allowed at once, without a CallEvent or any rule check.
        if (direction != Call.Details.DIRECTION_INCOMING) {
            respondWith(callDetails, allowCall = true)
            return
        }

        val handle = callDetails.handle
        // A missing handle or an empty scheme-specific part becomes an empty string, which the
        // private-number check below treats as a hidden caller.
        val rawNumber = handle?.schemeSpecificPart ?: ""
        
        ioScope.launch {
            val app = application as FalaApplication
            val db = app.database
            val pref = app.preferenceManager

            // first() takes a single current value from each flow, so a settings change applies
            // from the next screened call on.
            val protectionMode = pref.protectionModeFlow.first()
            val blockPrivate = pref.blockPrivateFlow.first()
            val smsChallengeEnabled = pref.smsChallengeEnabledFlow.first()
            val reincidenceEnabled = pref.reincidenceEnabledFlow.first()
            val reincidenceCallsLimit = pref.reincidenceCallsLimitFlow.first()
            val reincidenceMinutes = pref.reincidenceMinutesFlow.first()

            // Verificar se número é privado / restrito
            val isPrivate = rawNumber.isEmpty() || handle == null
            // Private callers are blocked only when blockPrivate is on and the mode is not NORMAL.
            // They are logged with an empty number, so the notification falls back to its
            // private-number text.
            if (isPrivate) {
                if (blockPrivate && protectionMode != "NORMAL") {
                    logCallAndRespond(callDetails, "", allow = false, rule = "NUMERO_PRIVADO")
                } else {
                    logCallAndRespond(callDetails, "", allow = true, rule = "NORMAL")
                }
                return@launch
            }

            // The normalized form is used for database lookups and logs, while the contact lookups
            // below use the raw number.
            val normalizedNumber = PhoneNormalizer.normalize(rawNumber)

            // Se modo normal, permite sem fricção
            if (protectionMode == "NORMAL") {
                logCallAndRespond(callDetails, normalizedNumber, allow = true, rule = "MODO_NORMAL")
                return@launch
            }

            // Verifica se está nos contatos do celular nativo (permite nos demais modos, porém no modo NAO_PERTURBE apenas para favoritos)
            val isInNativeContacts = isNumberInContacts(this@FalaCallScreeningService, rawNumber)
            // A contact passes in every mode except NAO_PERTURBE, where only starred contacts get
            // through. A non-contact falls through to the mode-specific checks.
            if (isInNativeContacts) {
                if (protectionMode == "NAO_PERTURBE") {
                    val isFavorite = isContactFavorite(this@FalaCallScreeningService, rawNumber)
                    if (isFavorite) {
                        logCallAndRespond(callDetails, normalizedNumber, allow = true, rule = "CONTATO_FAVORITO")
                        return@launch
                    } else {
                        logCallAndRespond(callDetails, normalizedNumber, allow = false, rule = "NAO_PERTURBE_BLOQUEIO")
                        return@launch
                    }
                } else {
                    logCallAndRespond(callDetails, normalizedNumber, allow = true, rule = "CONTATO")
                    return@launch
                }
            }

            // Modo Fechado: Permite contatos (já avaliado acima), permite números na Lista Branca, freia todos os outros.
            if (protectionMode == "FECHADO") {
                // FECHADO consults only the whitelist and returns here, so temporary access grants
                // and reincidence never apply in this mode.
                val isInWhitelist = db.whitelistDao().getTrustedNumber(normalizedNumber) != null
                if (isInWhitelist) {
                    logCallAndRespond(callDetails, normalizedNumber, allow = true, rule = "LISTA_BRANCA")
                } else {
                    logCallAndRespond(callDetails, normalizedNumber, allow = false, rule = "MODO_FECHADO")
                }
                return@launch
            }

            // Verifica Lista de Números Confiáveis
            val isTrusted = db.whitelistDao().getTrustedNumber(normalizedNumber) != null
            if (isTrusted) {
                logCallAndRespond(callDetails, normalizedNumber, allow = true, rule = "LISTA_BRANCA")
                return@launch
            }

            // Verifica Acesso Temporário Ativo
            val now = System.currentTimeMillis()
            // The same now value is used for this lookup, the reincidence window and the expiry of
            // any new grant.
            val activeTempAccess = db.whitelistDao().getActiveTemporaryAccess(normalizedNumber, now)
            if (activeTempAccess != null) {
                logCallAndRespond(callDetails, normalizedNumber, allow = true, rule = "ACESSO_TEMPORARIO")
                return@launch
            }

            // Verifica Reincidência Automática (quando habilitada ou em modo Emergência)
            if (reincidenceEnabled || protectionMode == "EMERGENCIA") {
                // The window reaches back reincidenceMinutes from now. For example, 15 minutes
                // gives 15*60*1000 = 900000 ms before now.
                val timeLimit = now - (reincidenceMinutes * 60 * 1000)
                val previousBlockCount = db.callLogDao().getBlockedCallsCountSince(normalizedNumber, timeLimit)
                // The current call is not logged yet when this count is taken. With a limit of 3,
                // a count of 3 allows this call and stores a TemporaryAccess expiring 600000 ms
                // (10 minutes) later, which the temporary-access check above can then match on
                // later calls.
                if (previousBlockCount >= reincidenceCallsLimit) {
                    // O número insistiu até o limite configurado de chamadas bloqueadas:
                    // libera automaticamente o acesso por 10 minutos para este número específico.
                    db.whitelistDao().insertTemporaryAccess(
                        TemporaryAccess(
                            number = normalizedNumber,
                            authorizedName = "Reincidência Automática",
                            expiresAt = now + (10 * 60 * 1000L)
                        )
                    )
                    logCallAndRespond(callDetails, normalizedNumber, allow = true, rule = "REINCIDENCIA_LIBERADO")
                    return@launch
                }
            }

            // Se chegou aqui, não possui exceções, não é favorito, e é desconhecido.
            // Bloqueia automaticamente e envia desafio SMS quando configurado.
            logCallAndRespond(callDetails, normalizedNumber, allow = false, rule = "DESCONHECIDO_BLOQUEADO")

            // The challenge is sent only after the blocking response and only in PROTEGIDO mode;
            // other modes that reach this point block without an SMS.
            if (smsChallengeEnabled && protectionMode == "PROTEGIDO") {
                sendSmsChallenge(this@FalaCallScreeningService, normalizedNumber, db)
            }
        }
    }

    /**
     * Order: the event is stored first, then the notification, then the response. A slow insert
     * therefore delays the answer to the framework.
     */
    private suspend fun logCallAndRespond(
        callDetails: Call.Details,
        number: String,
        allow: Boolean,
        rule: String
    ) {
        val app = application as FalaApplication
        val dao = app.database.callLogDao()
        dao.insertEvent(
            CallEvent(
                number = number,
                isAllowed = allow,
                ruleResponsible = rule
            )
        )

        // Se a chamada foi bloqueada, dispara a notificação individual
        if (!allow) {
            showBlockedCallNotification(number)
        }

        // respondToCall is invoked on the main dispatcher rather than on the IO coroutine.
        withContext(Dispatchers.Main) {
            respondWith(callDetails, allowCall = allow)
        }
    }

    /**
     * Exibe uma notificação local no dispositivo avisando o usuário sobre a chamada bloqueada.
     */
    private fun showBlockedCallNotification(number: String) {
        try {
            val notificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            val timeFormat = java.text.SimpleDateFormat("HH:mm", Locale.getDefault())
            val timeStr = timeFormat.format(java.util.Date())
            
            val displayNumber = if (number.isEmpty()) "Número Privado" else number
            
            val builder = androidx.core.app.NotificationCompat.Builder(this, "fala_ai_blocked_calls")
                .setSmallIcon(com.sellatra.app.R.drawable.logo)
                .setContentTitle("Chamada Bloqueada")
                .setContentText("Número: $displayNumber às $timeStr")
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)

            // The notification id is the current millisecond time modulo 100000; for example, a
            // time ending in 123456 gives id 23456. Ids repeat every 100000 ms, so a newer
            // notification with the same id replaces the older one.
            notificationManager.notify((System.currentTimeMillis() % 100000).toInt(), builder.build())
        } catch (e: Exception) {
            // Any failure here is only logged, so logCallAndRespond still goes on to respond to
            // the call.
            Log.e("FalaCallScreening", "Erro ao exibir notificação de chamada bloqueada", e)
        }
    }

    private fun respondWith(callDetails: Call.Details, allowCall: Boolean) {
        // A blocked call is disallowed, rejected and shown without the system notification, but it
        // stays in the call log. An allowed call has all these flags off except the call-log flag,
        // which is always false.
        val response = CallResponse.Builder()
            .setDisallowCall(!allowCall)
            .setRejectCall(!allowCall)
            .setSkipCallLog(false)
            .setSkipNotification(!allowCall)
            .build()
        respondToCall(callDetails, response)
    }

    private fun isNumberInContacts(context: Context, number: String): Boolean {
        // The number is URI-encoded before it is appended, so characters such as "+" remain part
        // of the lookup path.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val projection = arrayOf(ContactsContract.PhoneLookup._ID)
        try {
            // use closes the cursor. A null cursor or zero rows means the number is not a contact.
            context.contentResolver.query(uri, projection, null, null, null).use { cursor ->
                return cursor != null && cursor.count > 0
            }
        } catch (e: SecurityException) {
            // Without contacts permission, every caller is treated as a non-contact and continues
            // down the rule chain.
            Log.e("FalaCallScreening", "Sem permissão de leitura de contatos", e)
            return false
        }
    }

    /**
     * Verifica se o contato correspondente ao número está marcado como favorito (estrelinha) na agenda.
     */
    private fun isContactFavorite(context: Context, number: String): Boolean {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val projection = arrayOf(ContactsContract.PhoneLookup.STARRED)
        try {
            context.contentResolver.query(uri, projection, null, null, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val starredIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.STARRED)
                    if (starredIndex != -1) {
                        return cursor.getInt(starredIndex) == 1
                    }
                }
                return false
            }
        } catch (e: SecurityException) {
            Log.e("FalaCallScreening", "Sem permissão de leitura de contatos", e)
            return false
        }
    }

    private suspend fun sendSmsChallenge(context: Context, number: String, db: FalaDatabase) {
        val challengeDao = db.challengeDao()
        val existingChallenge = challengeDao.getChallenge(number)

        val now = System.currentTimeMillis()
        // Intervalo mínimo de 5 minutos entre desafios e no máximo 3 tentativas por número
        if (existingChallenge != null) {
            // Integer division truncates the elapsed time. For example, 299999 ms gives 4 and
            // stays in cooldown, while 300000 ms gives 5 and the send goes ahead.
            val diffMinutes = (now - existingChallenge.timestamp) / (60 * 1000)
            if (diffMinutes < 5) {
                Log.d("FalaCallScreening", "Desafio de SMS em cooldown para o número: $number")
                return
            }
            // Because each successful send stores attempts + 1, at most three challenges are sent
            // per number.
            if (existingChallenge.attempts >= 3) {
                Log.d("FalaCallScreening", "Número de tentativas de desafio esgotadas para: $number")
                return
            }
        }

        try {
            // API 31 and later get SmsManager through getSystemService; older versions use the
            // deprecated getDefault.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val smsManager = context.getSystemService(SmsManager::class.java)
                smsManager.sendTextMessage(
                    number,
                    null,
                    "Fala Ai: Para falar com este numero, responda este SMS informando com quem deseja falar.",
                    null,
                    null
                )
            } else {
                @Suppress("DEPRECATION")
                val defaultManager = SmsManager.getDefault()
                defaultManager.sendTextMessage(
                    number,
                    null,
                    "Fala Ai: Para falar com este numero, responda este SMS informando com quem deseja falar.",
                    null,
                    null
                )
            }

            // The record is built only after sendTextMessage returns without throwing. It stores
            // now as the timestamp, so the five-minute cooldown restarts, and attempts grows by
            // one, e.g. from 2 to 3, which stops further sends.
            val challenge = Challenge(
                number,
                now,
                null,
                "ENVIADO",
                (existingChallenge?.attempts ?: 0) + 1
            )
            challengeDao.insertChallenge(challenge)
            Log.i("FalaCallScreening", "SMS de desafio enviado com sucesso para $number")

        } catch (e: Exception) {
            // On failure, no record is written, so the next blocked call from this number can
            // retry without a cooldown.
            Log.e("FalaCallScreening", "Falha ao enviar SMS para $number", e)
        }
    }
}
