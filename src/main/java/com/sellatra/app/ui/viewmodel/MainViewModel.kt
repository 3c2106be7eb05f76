/*
 * Exposes the app's database contents and stored settings to the UI as StateFlows, and forwards
 * user edits to them through coroutines in viewModelScope. Each read flow is converted with
 * stateIn using WhileSubscribed(5000), so its upstream query or preference stream runs only while
 * collected and for five seconds after the last collector leaves. Until the first emission,
 * collectors see the fixed initial value given to stateIn. Database actions launch and return
 * nothing, while the setting setters return their Job so a caller can wait until the write
 * finishes.
 */
package com.sellatra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sellatra.app.FalaApplication
import com.sellatra.app.data.model.AuthorizedIdentity
import com.sellatra.app.data.model.CallEvent
import com.sellatra.app.data.model.TemporaryAccess
import com.sellatra.app.data.model.TrustedNumber
import com.sellatra.app.data.preferences.PreferenceManager
import com.sellatra.app.util.PhoneNormalizer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException at construction if the running Application is not a
     * FalaApplication.
     */
    private val app = application as FalaApplication
    private val db = app.database
    private val pref: PreferenceManager = app.preferenceManager

    // Flows de Dados
    val trustedNumbers: StateFlow<List<TrustedNumber>> = db.whitelistDao().getAllTrustedNumbers().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * The cutoff time is read again every minute, so accesses drop off the list once they expire.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeTemporaryAccesses: StateFlow<List<TemporaryAccess>> = flow { while (true) { emit(System.currentTimeMillis()); delay(60_000) } }
        .flatMapLatest { db.whitelistDao().getActiveTemporaryAccesses(it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Starts as an empty list, so the UI cannot tell "no events yet" from "not loaded yet" before
     * the first query result.
     */
    val callEvents: StateFlow<List<CallEvent>> = db.callLogDao().getAllEvents().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val identities: StateFlow<List<AuthorizedIdentity>> = db.identityDao().getAllIdentities().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Flows de Configuração
    val protectionMode = pref.protectionModeFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "PROTEGIDO")
    /**
     * The defaults here, true for this flag and for the two below, are only what collectors see
     * before the stored preference first emits.
     */
    val blockPrivate = pref.blockPrivateFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val smsChallengeEnabled = pref.smsChallengeEnabledFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    /**
     * The initial 10 is in the same unit that setTemporaryAuthDuration takes, which is minutes.
     */
    val temporaryAuthDuration = pref.temporaryAuthDurationFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 10)
    val reincidenceEnabled = pref.reincidenceEnabledFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    /**
     * The initial values of 2 calls and 5 minutes apply only until the stored reincidence settings
     * load.
     */
    val reincidenceCallsLimit = pref.reincidenceCallsLimitFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 2)
    val reincidenceMinutes = pref.reincidenceMinutesFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 5)

    // Ações de Banco
    fun addTrustedNumber(number: String, name: String) {
        viewModelScope.launch {
            // The number is run through PhoneNormalizer.normalize before it is stored, while the
            // name is stored as given.
            db.whitelistDao().insertTrustedNumber(TrustedNumber(PhoneNormalizer.normalize(number), name))
        }
    }

    fun removeTrustedNumber(trustedNumber: TrustedNumber) {
        viewModelScope.launch {
            // Deletes by the entity itself, so the caller passes an item taken from
            // trustedNumbers.
            db.whitelistDao().deleteTrustedNumber(trustedNumber)
        }
    }

    fun removeTemporaryAccess(number: String) {
        viewModelScope.launch {
            // The number string is passed as given, without PhoneNormalizer.
            db.whitelistDao().deleteTemporaryAccess(number)
        }
    }

    fun addIdentity(mainName: String, nicknames: String) {
        viewModelScope.launch {
            // The nicknames are passed on as one string, exactly as the caller supplied them.
            db.identityDao().insertIdentity(AuthorizedIdentity(mainName = mainName, nicknames = nicknames))
        }
    }

    fun removeIdentity(identity: AuthorizedIdentity) {
        viewModelScope.launch {
            db.identityDao().deleteIdentity(identity)
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            // Clears the whole call log in one call and does not filter by date or number.
            db.callLogDao().clearHistory()
        }
    }

    // Ações de Configuração
    fun setProtectionMode(mode: String): Job = viewModelScope.launch { pref.setProtectionMode(mode) }
    /**
     * Each setter only writes the preference; the matching flow above reflects the change once the
     * preference source emits it.
     */
    fun setBlockPrivate(block: Boolean): Job = viewModelScope.launch { pref.setBlockPrivate(block) }
    fun setSmsChallengeEnabled(enabled: Boolean): Job = viewModelScope.launch { pref.setSmsChallengeEnabled(enabled) }
    fun setTemporaryAuthDuration(minutes: Int): Job = viewModelScope.launch { pref.setTemporaryAuthDuration(minutes) }
    fun setReincidenceEnabled(enabled: Boolean): Job = viewModelScope.launch { pref.setReincidenceEnabled(enabled) }
    fun setReincidenceCallsLimit(limit: Int): Job = viewModelScope.launch { pref.setReincidenceCallsLimit(limit) }
    fun setReincidenceMinutes(minutes: Int): Job = viewModelScope.launch { pref.setReincidenceMinutes(minutes) }
}
