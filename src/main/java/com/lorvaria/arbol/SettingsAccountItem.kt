/*
 * Draws one account row of the settings account list inside a LazyColumn: a wide button that opens
 * that account and a side button that starts archiving or showing it again. The row only reads and
 * writes MutableState owned by the caller. Opening sets the chosen id, clears the typed input and
 * error, and hides the list. The archive button sets the archive target and clears the PIN and its
 * error, so the caller's PIN prompt takes over on the next recomposition.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

internal class SettingsAccountItem(
    private val items: List<Any>,
    private val currentAccount: LocalAccount,
    private val allAccounts: List<LocalAccount>,
    private val hiddenIds: MutableState<Set<String>>,
    private val chosen: MutableState<String>,
    private val entered: MutableState<String>,
    private val error: MutableState<String>,
    private val showAccounts: MutableState<Boolean>,
    private val archiveTarget: MutableState<LocalAccount?>,
    private val archivePin: MutableState<String>,
    private val archiveError: MutableState<String>
) {
    // Called from the item lambda: the Compose compiler gives a class with a composable function
    // type as its supertype no composable invoke, so LazyColumn could not call it directly.
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Every item reaching this row must be a LocalAccount; an item of any other type throws
        // ClassCastException here.
        val account = items[index] as LocalAccount
        val selected = account.id == currentAccount.id
        val archived = hiddenIds.value.contains(account.id)
        // The label number is the 1-based position in allAccounts, so the third account shows as
        // 3; an account missing from that list gets -1 + 1 = 0.
        val number = allAccounts.indexOfFirst { it.id == account.id } + 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The lambda is remembered per selected state and account, so it is rebuilt when
            // either changes and never keeps a stale selected value.
            val tapOpen = remember(selected, account) {
                settingsAccountClick(selected, account, chosen, entered, error, showAccounts)
            }
            // Both the open account and archived accounts are disabled; an archived account must
            // be shown again before it can be opened.
            OutlinedButton(
                onClick = tapOpen,
                modifier = Modifier.weight(1f),
                enabled = !selected && !archived
            ) { settingsAccountLabel(account, selected, number, archived) }
            // The key is the account only, because this click does not depend on whether the row
            // is open.
            val askArchive = remember(account) {
                settingsArchiveClick(account, archiveTarget, archivePin, archiveError)
            }
            // The open account cannot be archived, but archived rows stay enabled so they can be
            // shown again.
            TextButton(
                onClick = askArchive,
                enabled = !selected
            ) { settingsArchiveLabel(archived) }
        }
    }
}

/**
 * Choosing another account: the settings dialog opens the chosen one and closes the list.
 */
private fun settingsAccountClick(
    selected: Boolean,
    account: LocalAccount,
    chosen: MutableState<String>,
    entered: MutableState<String>,
    error: MutableState<String>,
    showAccounts: MutableState<Boolean>
): () -> Unit = {
    if (!selected) {
        // The input and error are cleared so the newly chosen account starts with an empty prompt.
        chosen.value = account.id; entered.value = ""; error.value = ""; showAccounts.value = false
    }
}

@Composable
private fun settingsAccountLabel(account: LocalAccount, selected: Boolean, number: Int, archived: Boolean) {
    // For example, number 2, name Casa and open gives "2. Casa (abierta)", cut to one line with an
    // ellipsis.
    Text(
        "$number. ${account.name}" + (if (selected) " (abierta)" else "") + (if (archived) " (archivada)" else ""),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Asks for the device PIN before an account is archived or shown again.
 */
private fun settingsArchiveClick(
    account: LocalAccount,
    archiveTarget: MutableState<LocalAccount?>,
    archivePin: MutableState<String>,
    archiveError: MutableState<String>
): () -> Unit = {
    archiveTarget.value = account; archivePin.value = ""; archiveError.value = ""
}

@Composable
private fun settingsArchiveLabel(archived: Boolean) {
    // The label follows the state: archived rows offer to show the account again, and all other
    // rows offer to archive it.
    Text(if (archived) "Mostrar" else "Archivar")
}
