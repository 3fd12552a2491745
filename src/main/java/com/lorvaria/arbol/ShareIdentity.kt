package com.lorvaria.arbol

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun shareIdentity(
    account: String,
    transferBusy: MutableState<Boolean>,
    accountName: String,
    context: Context,
    transferMessage: MutableState<String>
) {
    transferBusy.value = true
    try {
        val bytes = withContext(Dispatchers.IO) { identityContent(account, accountName) }
        // take(8) also accepts shorter ids; account "abcdef123456" gives
        // "mi_identificacion_abcdef12.agid".
        shareBytes(context, "mi_identificacion_${account.take(8)}.agid", bytes)
    } catch (e: Exception) {
        // A null exception message is shown as an empty string.
        transferMessage.value = e.message.orEmpty()
    } finally {
        transferBusy.value = false
    }
}
