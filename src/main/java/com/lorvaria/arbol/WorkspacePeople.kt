/*
 * Lists the account's people and holds the dialogs for adding, editing, linking and trashing them.
 * PeopleSection filters the list by search text and favourites and shows up to three upcoming
 * dates; tapping a row sets state.openPersonId, which PersonCardHost, drawn by the workspace,
 * turns into a full-screen PersonCard. NewPersonDialog builds a new person and at most one
 * relationship and saves them together; PersonCard edits a draft that is written only on Guardar,
 * except the photo, which is stored at once. The trash dialog lists trashed people and restores
 * them through the same LocalTrashTransaction used to send them there.
 */
package com.lorvaria.arbol

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** The account's own first person (AccountBootstrap's owner): never moved to the local trash. */
internal fun titularOf(people: List<Person>, account: LocalAccount): Person? =
    people.filter { it.permission == PermissionRules.OWN && it.originalAuthor == account.id }.minByOrNull { it.createdAt }

/** The first problem that keeps a ficha from being saved, or null. */
private fun problemOf(person: Person): String? = when {
    // Only the first name is required, and a name of spaces only counts as blank.
    person.firstName.isBlank() -> "Escribe el nombre del familiar."
    // The death date is checked even when the deceased switch is off, because switching it off
    // keeps the old value.
    !FamilyDates.valid(person.birth) || !FamilyDates.valid(person.death) -> "Revisa las fechas."
    else -> null
}

@Composable
internal fun PeopleSection(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>) {
    var query by remember { mutableStateOf("") }
    var favoritesOnly by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // Normalised once per recomposition and compared with the normalised names below.
    val search = FamilyDates.normal(query)
    // Search matches the full name or the nickname, without accents or case.
    val shown = people.filter { person ->
        !person.trashed && (!favoritesOnly || person.favorite) &&
            (search.isEmpty() || search in FamilyDates.normal(person.fullName) || search in FamilyDates.normal(person.nickname))
    }
    // Fácil leaves dates out, as its sections do.
    val events = if (state.mode == "Fácil") emptyList() else FamilyDates.events(people, relationships = relations).take(3)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = searchPlaceholderText, leadingIcon = searchIcon, singleLine = true)
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips act as a pair: each sets the flag to its own value, so exactly one
                // is selected.
                FilterChip(!favoritesOnly, { favoritesOnly = false }, todosText)
                FilterChip(favoritesOnly, { favoritesOnly = true }, favoritosText)
                Spacer(Modifier.weight(1f))
                Button(onClick = { adding = true }, content = filledAddButtonContent)
            }
        }
        // With no events, as always in Fácil, the card is left out entirely.
        if (events.isNotEmpty()) item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Próximas fechas", style = MaterialTheme.typography.titleSmall)
                    events.forEach {
                        Text("${it.date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))} · ${it.label}: ${it.name}", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { state.section = WorkspaceState.SECTION_DATES }, content = verTodasText)
                }
            }
        }
        // Keyed by person id, so rows keep their identity when the people flow sends a new list.
        items(shown, key = { it.id }) { person ->
            ListItem(
                headlineContent = { Text(person.fullName) },
                modifier = Modifier.clickable { state.openPersonId = person.id },
                supportingContent = if (person.nickname.isBlank()) null else { { Text(person.nickname) } },
                leadingContent = { FamilyAvatar(person, state.account.id) }
            )
        }
    }
    // A null related person gives the plain form with no relationship chips.
    if (adding) NewPersonDialog(state, relations, null) { adding = false }
}

/** A labelled switch whose whole row toggles it. */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Only the row handles input; the Switch gets a null callback, so a tap toggles once and the
    // row is announced as a single switch.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** The fields of a ficha; a received ficha keeps its official name as it came. */
@Composable
private fun PersonFields(person: Person, nameLocked: Boolean, onChange: (Person) -> Unit) {
    val context = LocalContext.current
    // The permission answer is not used here; the alert settings read the permission again when
    // they are shown.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // nameLocked disables only the three official name fields; every other field stays editable.
    OutlinedTextField(person.firstName, { onChange(person.copy(firstName = it)) }, Modifier.fillMaxWidth(), enabled = !nameLocked, label = nameRequiredLabel, singleLine = true)
    OutlinedTextField(person.paternalSurname, { onChange(person.copy(paternalSurname = it)) }, Modifier.fillMaxWidth(), enabled = !nameLocked, label = ComposableSingletons.paternalLastNameLabel, singleLine = true)
    OutlinedTextField(person.maternalSurname, { onChange(person.copy(maternalSurname = it)) }, Modifier.fillMaxWidth(), enabled = !nameLocked, label = ComposableSingletons.maternalLastNameLabel, singleLine = true)
    if (nameLocked) ComposableSingletons.officialNameKeptText()
    OutlinedTextField(person.nickname, { onChange(person.copy(nickname = it)) }, Modifier.fillMaxWidth(), label = nicknameOptionalLabel, placeholder = nameExampleText, singleLine = true)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // These strings are stored as they are shown; NewPersonDialog maps "Hombre" and "Mujer" to
        // FATHER and MOTHER and anything else to PARENT.
        listOf("Hombre", "Mujer", "No Especificado").forEach { sex ->
            FilterChip(person.sex == sex, { onChange(person.copy(sex = sex)) }, { Text(sex) })
        }
    }
    DateEntryField(person.birth, { onChange(person.copy(birth = it)) }, "Fecha de nacimiento")
    SwitchRow("Falleció", person.deceased) { onChange(person.copy(deceased = it)) }
    // Hidden when the switch is off, but the person keeps its death value.
    if (person.deceased) DateEntryField(person.death, { onChange(person.copy(death = it)) }, "Fecha de fallecimiento")
    OutlinedTextField(person.phone, { onChange(person.copy(phone = it)) }, Modifier.fillMaxWidth(), label = ComposableSingletons.phoneLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
    OutlinedTextField(person.email, { onChange(person.copy(email = it)) }, Modifier.fillMaxWidth(), label = ComposableSingletons.emailLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    OutlinedTextField(person.address, { onChange(person.copy(address = it)) }, Modifier.fillMaxWidth(), label = ComposableSingletons.addressLabel)
    SwitchRow("Favorito", person.favorite) { onChange(person.copy(favorite = it)) }
    SwitchRow("Avisar sus fechas", person.notifications) {
        // The change is applied before the permission is asked, so a refusal leaves reminders
        // switched on.
        onChange(person.copy(notifications = it))
        // As for anniversaries: Android 13+ asks for the notification permission when reminders are switched on.
        if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !DailyFamilyAlerts.permissionGranted(context)) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/** "Agregar familiar": a new ficha of this account, linked to [related] when the form opens from a card. */
@Composable
private fun NewPersonDialog(state: WorkspaceState, relations: List<FamilyRelationship>, related: Person?, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The relationship built below already uses draft.id before anything is saved, so person and
    // link are written together by saveNewPersonWithRelations.
    var draft by remember { mutableStateOf(Person(firstName = "", originalAuthor = state.account.id, permission = PermissionRules.OWN)) }
    // One of the four chip labels, or null until the user picks one.
    var link by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (related == null) "Agregar familiar" else "Familiar de ${related.firstName}") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (related != null) {
                    Text("Relación con ${related.firstName}", style = MaterialTheme.typography.titleSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Picking a chip clears the error; picking the selected chip again leaves
                        // it selected.
                        listOf("Padre", "Madre", "Hijo o hija", "Pareja").forEach { FilterChip(link == it, { link = it; error = "" }, { Text(it) }) }
                    }
                }
                // Every edit replaces the draft with a copy and clears the error shown from the
                // last attempt.
                PersonFields(draft, nameLocked = false) { draft = it; error = "" }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val account = state.account.id
                // A parent must not be the child or one of the child's descendants.
                val relation = when (link) {
                    // canAssignParent takes the child first and the parent second; with related
                    // Ana, sex "Mujer", and link "Hijo o hija", the result is Ana to draft, type
                    // MOTHER. "Pareja" is built without that check.
                    null -> null
                    "Padre", "Madre" -> if (!FamilyGraph.canAssignParent(related!!.id, draft.id, relations)) null
                        else FamilyRelationship(fromPerson = draft.id, toPerson = related.id, type = if (link == "Padre") "FATHER" else "MOTHER", originalAuthor = account)
                    "Hijo o hija" -> if (!FamilyGraph.canAssignParent(draft.id, related!!.id, relations)) null
                        else FamilyRelationship(fromPerson = related.id, toPerson = draft.id, originalAuthor = account,
                            type = when (related.sex) { "Hombre" -> "FATHER"; "Mujer" -> "MOTHER"; else -> "PARENT" })
                    else -> FamilyRelationship(fromPerson = related!!.id, toPerson = draft.id, type = "PARTNER", originalAuthor = account)
                }
                error = problemOf(draft) ?: when {
                    // Order of errors: field problems first, then a missing relationship choice,
                    // then a relationship refused by the check above.
                    related != null && link == null -> "Elige la relación con ${related.firstName}."
                    link != null && relation == null -> "Una relación crearía un círculo familiar incorrecto."
                    else -> ""
                }
                if (error.isEmpty()) scope.launch {
                    // The dialog closes only after the save returns; a throwing save leaves it
                    // open.
                    saveNewPersonWithRelations(state.database, state.dao, draft, listOfNotNull(relation))
                    onClose()
                }
            }, content = ComposableSingletons.saveButtonText)
        },
        dismissButton = { TextButton(onClick = onClose, content = ComposableSingletons.cancelTextButtonText) }
    )
}

@Composable
internal fun PersonCardHost(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>) {
    // Matches on the id inside the current list, so a person missing from the list closes the card
    // without touching openPersonId.
    val person = people.firstOrNull { it.id == state.openPersonId }
    if (person != null) PersonCard(state, person, people, relations)
}

@Composable
private fun PersonCard(state: WorkspaceState, person: Person, people: List<Person>, relations: List<FamilyRelationship>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = state.account
    // Keyed on person.id: opening another person resets the draft, but a new emission for the same
    // person keeps unsaved edits.
    var draft by remember(person.id) { mutableStateOf(person) }
    var error by remember(person.id) { mutableStateOf("") }
    // Set by either the gallery or the camera result; while non-null the crop dialog is shown.
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    var connecting by remember { mutableStateOf(false) }
    var addingRelated by remember { mutableStateOf(false) }
    var confirmTrash by remember { mutableStateOf(false) }
    // Passed as a State, so syncConnectionRelationshipsInTransaction receives a holder whose value
    // is the newest relations list at the moment it is read.
    val links = rememberUpdatedState(relations)
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) cropUri = uri }
    // TakePicture reports only success, so the file uri is taken from cameraUri, set before the
    // launch.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken -> if (taken) cropUri = cameraUri }
    val titular = titularOf(people, account)
    val close = { state.openPersonId = null }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FamilyAvatar(draft, account.id, Modifier.size(88.dp))
                    Spacer(Modifier.width(12.dp))
                    // Shows the saved name, not the draft's unsaved edits.
                    Text(person.fullName, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { gallery.launch("image/*") }, content = galleryText)
                    OutlinedButton(onClick = {
                        // The camera app writes the picture into a file of the app's FileProvider.
                        val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, "camara_${person.id}.jpg")
                        cameraUri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                        camera.launch(cameraUri!!)
                    }, content = cameraText)
                }
                // The name fields are locked when canDonate refuses this person for the account.
                PersonFields(draft, nameLocked = !PermissionRules.canDonate(person, account.id)) { draft = it; error = "" }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    TextButton(onClick = close, content = ComposableSingletons.closeButtonText)
                    Button(onClick = {
                        error = problemOf(draft) ?: ""
                        if (error.isEmpty()) scope.launch { PersonSaver(state.dao, draft)(); close() }
                    }, content = ComposableSingletons.saveButtonText)
                }
                OutlinedButton(onClick = { connecting = true }, Modifier.fillMaxWidth(), content = ComposableSingletons.chooseParentsButtonText)
                OutlinedButton(onClick = { addingRelated = true }, Modifier.fillMaxWidth(), content = ComposableSingletons.addRelativeButtonText)
                // The titular and any person canManageLocalTrash refuses never get the trash
                // button.
                if (person.id != titular?.id && PermissionRules.canManageLocalTrash(person, account.id)) {
                    TextButton(onClick = { confirmTrash = true }, content = ComposableSingletons.sendToTrashButtonContent)
                }
            }
        }
    }
    cropUri?.let { uri ->
        PhotoCropDialog(uri, onDismiss = { cropUri = null }) { bitmap ->
            // The photo is kept at once; the other edits wait for Guardar.
            val name = Photos.storeBitmap(context, account.id, person.id, bitmap)
            draft = draft.copy(photo = name)
            cropUri = null
            scope.launch {
                // The stored record is read again and only the photo and timestamp change, so
                // unsaved draft edits are not written; if the record is not found, nothing is
                // saved.
                state.dao.findPerson(person.id)?.let { savePersonRecord(state.dao, it.copy(photo = name, updatedAt = System.currentTimeMillis())) }
            }
        }
    }
    // The callback hands over the chosen parents and partners, which the transaction applies
    // against the current relations.
    if (connecting) FamilyConnectionsDialog(person, people, relations, account.id, onClose = { connecting = false }) { parents, partners ->
        scope.launch {
            syncConnectionRelationshipsInTransaction(state.database, parents, partners, links, person, account, state.dao)
            connecting = false
        }
    }
    // The open person becomes related, so the form offers the four relationship chips.
    if (addingRelated) NewPersonDialog(state, relations, person) { addingRelated = false }
    if (confirmTrash) AlertDialog(
        onDismissRequest = { confirmTrash = false },
        title = ComposableSingletons.sendToTrashText,
        text = ComposableSingletons.trashExplanationText,
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // true sends to the trash; the titular is passed along with the person and the
                    // account.
                    LocalTrashTransaction(state.database, state.dao, person, account, titular, true)()
                    confirmTrash = false
                    // Closed after the transaction, since a trashed person is no longer meant to
                    // stay open.
                    close()
                }
            }, content = ComposableSingletons.confirmSendTextButtonText)
        },
        dismissButton = { TextButton(onClick = { confirmTrash = false }, content = ComposableSingletons.cancelTextButtonText) }
    )
}

@Composable
internal fun TrashDialog(state: WorkspaceState, people: List<Person>) {
    val scope = rememberCoroutineScope()
    val titular = titularOf(people, state.account)
    // Filtered from the same people list the sections receive, so it follows the database without
    // its own query.
    val trashed = people.filter { it.trashed }
    AlertDialog(
        onDismissRequest = { state.showTrash = false },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { trashText() }
                IconButton(onClick = { state.showTrash = false }, content = closeIcon)
            }
        },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (trashed.isEmpty()) Text("La papelera está vacía.")
                trashed.forEach { person ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FamilyAvatar(person, state.account.id)
                        Spacer(Modifier.width(8.dp))
                        Text(person.fullName, Modifier.weight(1f))
                        // The same transaction as sending to the trash, with false to restore; the
                        // row disappears when the people flow reports the change.
                        TextButton(onClick = {
                            scope.launch { LocalTrashTransaction(state.database, state.dao, person, state.account, titular, false)() }
                        }, content = restoreText)
                    }
                }
            }
        },
        confirmButton = {}
    )
}
