/*
 * Draws a circular avatar: the person's stored photo, read through Photos.load for the given
 * account, or, when there is none or it fails to load, a tinted circle with initials.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun FamilyAvatar(person: Person, account: String, modifier: Modifier = Modifier.size(48.dp)) {
    val context = LocalContext.current
    // Keyed on photo name and account, so the file read and decode rerun only when either changes;
    // a blank photo name skips the disk entirely.
    val bitmap = remember(person.photo, account) { if (person.photo.isBlank()) null else Photos.load(context, account, person.photo) }
    if (bitmap != null) Image(bitmap.asImageBitmap(), "Foto de ${person.fullName}", modifier.clip(CircleShape), contentScale = ContentScale.Crop)
    else Surface(modifier, shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
        // Takes the first two characters, so "maría" shows "MA"; a one-letter name shows one
        // letter.
        Box(contentAlignment = Alignment.Center) { Text(person.firstName.take(2).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer) }
    }
}
