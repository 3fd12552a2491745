/*
 * Private suspending wrapper that gets a Contact from SecureDonations for the URI.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

private suspend fun identifyShare(context: Context, uri: Uri): SecureDonations.Contact =
    SecureDonations.identityFromUri(context, uri)
