/*
 * Hands a contact URI to SecureDonations.identityFromUri and returns its result.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

suspend fun importContactIdentity(context: Context, uri: Uri) = SecureDonations.identityFromUri(context, uri)
