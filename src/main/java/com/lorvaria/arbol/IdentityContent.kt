/*
 * Suspending wrapper returning the identity bytes SecureDonations builds for an account.
 */
package com.lorvaria.arbol

internal suspend fun identityContent(account: String, accountName: String): ByteArray =
    SecureDonations.identityFile(account, accountName)
