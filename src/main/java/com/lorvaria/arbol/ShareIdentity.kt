/*
 * Exports the account's identity bytes and offers them through the system share sheet.
 * shareIdentity holds transferBusy true for the attempt and builds the bytes on the IO dispatcher.
 * It then calls shareBytes back on the caller's dispatcher, which writes a cache file and starts a
 * chooser. Any exception becomes the transfer message.
 */
package com.lorvaria.arbol

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareIdentity(
    account: String,
    transferBusy: MutableState<Boolean>,
    accountName: String,
    context: Context,
    transferMessage: MutableState<String>
) {
    transferBusy.value = true
    try {
        val bytes = withContext(Dispatchers.IO) { identityContent(account, accountName) }
        // The name takes the first eight characters of account, or all of it if shorter.
        shareBytes(context, "mi_identificacion_${account.take(8)}.agid", bytes)
    } catch (e: Exception) {
        transferMessage.value = e.message.orEmpty()
    } finally {
        transferBusy.value = false
    }
}

/**
 * Hands the bytes to Android's share sheet as a file of the app's FileProvider.
 */
internal fun shareBytes(context: Context, fileName: String, bytes: ByteArray) {
    val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, fileName)
    file.writeBytes(bytes)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets a non-Activity context start the chooser.
    context.startActivity(Intent.createChooser(send, fileName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
