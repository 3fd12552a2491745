/*
 * Runs the identity file bytes through readIdentity, then fingerprint.
 */
package com.lorvaria.arbol

internal fun identityFingerprint(account: String, accountName: String): String =
    SecureDonations.fingerprint(SecureDonations.readIdentity(SecureDonations.identityFile(account, accountName)))
