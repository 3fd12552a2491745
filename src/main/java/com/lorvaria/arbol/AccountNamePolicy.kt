/*
 * Compares account names by a key that ignores accents, letter case, outer spaces and runs of
 * inner whitespace.
 */
package com.lorvaria.arbol

import java.text.Normalizer
import java.util.Locale

object AccountNamePolicy {
    fun normalized(name: String): String = Normalizer
        .normalize(name.trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")

    fun same(a: String, b: String): Boolean = normalized(a) == normalized(b)
}
