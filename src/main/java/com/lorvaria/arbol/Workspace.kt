/*
 * Opens the database for the account's id, wraps it with the account in a WorkspaceState that
 * every section shares, and turns the database's people and relations flows into lists passed down
 * to the sections. Sections and dialogs talk through the state's fields: a tab or link sets
 * section, a list row or tree card sets openPersonId, and the header icons set showTrash and
 * showSettings. The person card and those dialogs are drawn after the main column, so they sit
 * above whichever section is open. A new account id opens another database and builds a fresh
 * state, dropping the previous tab, open card and dialogs.
 */
package com.lorvaria.arbol

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * What the sections of the open account's workspace share: the account, its database and where the
 * user is.
 */
internal class WorkspaceState(
    val account: LocalAccount,
    val accountStore: AccountStore,
    val database: FamilyDatabase,
    val requestSwitch: (String) -> Unit
) {
    /**
     * A getter, so each read asks the current database for its DAO instead of keeping one in a
     * field.
     */
    val dao: FamilyDao get() = database.familyDao()
    /**
     * Starts from the account's stored mode; the tab list is recomputed from it on every
     * recomposition, so changing it here changes the tabs at once.
     */
    var mode by mutableStateOf(account.mode)
    /**
     * Holds a section name, one of the constants below, which the when in Workspace matches to
     * choose what to draw.
     */
    var section by mutableStateOf(SECTION_PEOPLE)
    /** The person whose card is open, from the list or the tree. */
    var openPersonId by mutableStateOf<String?>(null)
    var showSettings by mutableStateOf(false)
    var showTrash by mutableStateOf(false)

    /**
     * The constants are both the visible tab labels and the keys the when in Workspace matches, so
     * changing one changes both. In sections(), any mode other than "Completo" or "Normal",
     * including "Fácil" or an unknown string, gets only the two basic tabs.
     */
    companion object {
        const val SECTION_PEOPLE = "Familia"
        const val SECTION_TREE = "Árbol"
        const val SECTION_DATES = "Fechas"
        const val SECTION_BACKUP = "Respaldo"
        const val SECTION_SHARING = "Compartir"

        /** Fácil shows people and the tree; Normal adds dates, alerts and backups; Completo adds branches and identities. */
        fun sections(mode: String): List<String> = when (mode) {
            "Completo" -> listOf(SECTION_PEOPLE, SECTION_TREE, SECTION_DATES, SECTION_BACKUP, SECTION_SHARING)
            "Normal" -> listOf(SECTION_PEOPLE, SECTION_TREE, SECTION_DATES, SECTION_BACKUP)
            else -> listOf(SECTION_PEOPLE, SECTION_TREE)
        }
    }
}

@Composable
fun Workspace(
    account: LocalAccount,
    accountStore: AccountStore,
    requestSwitch: (String) -> Unit,
    pendingDocument: Uri?,
    consumePendingDocument: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the account id: recompositions keep the same database, and a switch to another
    // account opens a new one.
    val database = remember(account.id) { LocalVault.open(context.applicationContext, account.id) }
    // Keyed on the database, so its disposal runs when a new database replaces it or when the
    // workspace leaves composition.
    DisposableEffect(database) { WorkspaceDatabaseDisposer(database) }
    // Keyed on the database rather than the account object, so the state lives exactly as long as
    // the database it wraps.
    val state = remember(database) { WorkspaceState(account, accountStore, database, requestSwitch) }
    // The flows are remembered so collectAsState keeps one subscription; a new flow object on each
    // recomposition would restart the collection.
    val peopleFlow = remember(database) { database.familyDao().observePeople() }
    val relationsFlow = remember(database) { database.familyDao().observeRelations() }
    // Both lists start empty until the first emission, so sections briefly draw with no people and
    // no relations.
    val people by peopleFlow.collectAsState(initial = emptyList())
    val relations by relationsFlow.collectAsState(initial = emptyList())
    // A document opened from another app goes to the sharing section, whatever the mode shows.
    LaunchedEffect(pendingDocument) { if (pendingDocument != null) state.section = WorkspaceState.SECTION_SHARING }
    // A section outside the mode's list is appended rather than reset, so the tab row still has it
    // to select; for example, mode "Normal" with Compartir open gives five tabs with Compartir
    // last.
    val sections = WorkspaceState.sections(state.mode).let { if (state.section in it) it else it + state.section }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { headerRow() }
            IconButton(onClick = { state.showTrash = true }, content = trashIcon)
            IconButton(onClick = { state.showSettings = true }, content = settingsIcon)
        }
        // A new row for each list of tabs: the row's indicator must not read the previous list's tab positions.
        key(sections) {
            // Because of the append above, indexOf never returns -1 here.
            ScrollableTabRow(selectedTabIndex = sections.indexOf(state.section), edgePadding = 8.dp) {
                sections.forEach { section ->
                    Tab(selected = section == state.section, onClick = { state.section = section }, text = { Text(section) })
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (state.section) {
                WorkspaceState.SECTION_PEOPLE -> PeopleSection(state, people, relations)
                WorkspaceState.SECTION_TREE -> TreeSection(state, people, relations)
                WorkspaceState.SECTION_DATES -> DatesSection(state, people, relations)
                WorkspaceState.SECTION_BACKUP -> BackupSection(state)
                WorkspaceState.SECTION_SHARING -> SharingSection(state, people, relations, pendingDocument, consumePendingDocument)
            }
        }
    }
    // Drawn outside the column, above every section, so a card opened from the list or from the
    // tree appears the same way.
    PersonCardHost(state, people, relations)
    if (state.showTrash) TrashDialog(state, people)
    if (state.showSettings) SettingsDialog(state)
}
