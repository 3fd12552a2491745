/*
 * Returns the type string SecureDonations.detectType gives for the URI's content.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

internal fun detectShareType(context: Context, uri: Uri): String =
    SecureDonations.detectType(context, uri)
