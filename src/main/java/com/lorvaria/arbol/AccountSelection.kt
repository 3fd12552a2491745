/*
 * Picks which saved accounts to list, newest first since new accounts are appended, keeping names
 * that contain the query regardless of accents or case and dropping hidden ones unless asked.
 */
package com.lorvaria.arbol

import java.text.Normalizer
import java.util.Locale

object AccountSelection {
    /**
     * Unlike AccountNamePolicy.normalized, inner whitespace is not collapsed, so a double space in
     * the query must also appear in the name.
     */
    private fun normal(text: String): String {
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
    }

    /**
     * An empty query matches every name, because any string contains the empty string.
     */
    fun matchesName(name: String, query: String): Boolean =
        normal(name).contains(normal(query))

    fun filtered(
        accounts: List<LocalAccount>,
        hiddenIds: Set<String>,
        query: String = "",
        showHidden: Boolean = false
    ): List<LocalAccount> = accounts.asReversed().filter { account ->
        (showHidden || account.id !in hiddenIds) && matchesName(account.name, query)
    }
}
