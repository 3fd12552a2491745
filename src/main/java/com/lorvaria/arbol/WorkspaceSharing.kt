package com.lorvaria.arbol

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Identities between phones, branches sent and received, and the union of a received ficha with
 * the account's own one (Completo mode). A document opened from another app arrives as
 * pendingDocument and goes to the identity or the branch flow by its type.
 */
@Composable
internal fun SharingSection(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>, pendingDocument: android.net.Uri?, consumePendingDocument: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = state.account.id
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val pendingContact = remember { mutableStateOf<SecureDonations.Contact?>(null) }
    val fingerprintConfirmed = remember { mutableStateOf(false) }
    val pendingLocalFile = remember { mutableStateOf<File?>(null) }
    val incomingMatches = remember { mutableStateOf(emptyMap<String, String>()) }
    val incomingFieldChoices = remember { mutableStateOf(emptyMap<String, Set<String>>()) }
    val pendingSummary = remember { mutableStateOf<SecureDonations.ImportSummary?>(null) }
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val inboxRevision = remember { mutableIntStateOf(0) }
    var panel by remember { mutableStateOf("") }
    var pair by remember { mutableStateOf<IdentityMatcher.PairSuggestion?>(null) }
    var mergeChoices by remember { mutableStateOf(emptySet<String>()) }

    val addContact: suspend (Uri) -> Unit = { importContactFlow(busy, context, it, pendingContact, fingerprintConfirmed, message) }
    val receive: suspend (Uri) -> Unit = {
        receiveDonationFlow(it, busy, context, state.database, account, pendingLocalFile, incomingMatches, incomingFieldChoices, pendingSummary, pendingUri, message)
    }
    val identityPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) scope.launch { addContact(uri) } }
    val branchPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) scope.launch { receive(uri) } }
    // The document is cleared only after its flow ran, so clearing it cannot cancel the flow.
    LaunchedEffect(pendingDocument) {
        val uri = pendingDocument ?: return@LaunchedEffect
        when (withContext(Dispatchers.IO) { detectShareType(context, uri) }) {
            "identity" -> addContact(uri)
            "donation" -> receive(uri)
            else -> message.value = "El archivo no es una identificación ni una rama"
        }
        consumePendingDocument()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { scope.launch { shareIdentity(account, busy, state.account.name, context, message) } },
                modifier = Modifier.weight(1f), content = sendIdentificationButtonContent
            )
            OutlinedButton(onClick = { identityPicker.launch(arrayOf("*/*")) }, modifier = Modifier.weight(1f), content = addIdentificationButtonContent)
        }
        pendingContact.value?.takeIf { fingerprintConfirmed.value }?.let { Text("Destinatario: ${it.name}") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Card(onClick = { panel = "send" }, modifier = Modifier.weight(1f), content = prepareBranchCardContent)
            Card(onClick = { panel = "receive" }, modifier = Modifier.weight(1f), content = receiveBranchCardContent)
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.value.isNotEmpty()) Text(message.value, color = MaterialTheme.colorScheme.primary)
        if (panel == "send") {
            BranchSender(state, people, relations, pendingContact.value?.takeIf { fingerprintConfirmed.value }, busy, message)
        } else if (panel == "receive") {
            Button(onClick = { branchPicker.launch(arrayOf("*/*")) }, content = receiveFileButtonContent)
            // Branches that an account on this phone left for this one, newest first.
            val waiting = remember(inboxRevision.intValue) {
                SecureDonations.inbox(context, account).listFiles().orEmpty().sortedWith(PendingLocalFilesComparator())
            }
            if (waiting.isNotEmpty()) Text("Ramas en espera en este teléfono", style = MaterialTheme.typography.titleSmall)
            waiting.forEach { file ->
                Text(file.name, Modifier.fillMaxWidth().clickable {
                    scope.launch {
                        busy.value = true
                        try {
                            val summary = withContext(Dispatchers.IO) { openLocalDonationSummary(context, state.database, account, Uri.fromFile(file)) }
                            incomingMatches.value = emptyMap(); incomingFieldChoices.value = emptyMap()
                            pendingLocalFile.value = file; pendingUri.value = Uri.fromFile(file); pendingSummary.value = summary
                        } catch (e: Exception) {
                            message.value = "No se pudo verificar la rama: ${e.message}"
                        } finally {
                            busy.value = false
                        }
                    }
                }.padding(vertical = 8.dp))
            }
            ScreenLambdas.historyNotice(this)
        }
        // Received fichas that may be the same person as one of the account's own.
        val pairs = remember(people) { IdentityMatcher.suggestExisting(people, account) }
        if (pairs.isNotEmpty()) Text("Posibles fichas repetidas", style = MaterialTheme.typography.titleSmall)
        pairs.forEach { suggestion ->
            Text("${suggestion.primaryName} y ${suggestion.duplicateName}", Modifier.fillMaxWidth().clickable { pair = suggestion; mergeChoices = emptySet() }.padding(vertical = 8.dp))
        }
    }

    pendingContact.value?.takeIf { !fingerprintConfirmed.value }?.let { contact ->
        val own = remember(account) { identityFingerprint(account, state.account.name) }
        AlertDialog(
            onDismissRequest = { pendingContact.value = null },
            title = ScreenLambdas.confirmIdentityTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Compara las huellas con ${contact.name} antes de agregar su identificación.")
                    Text("Tu huella: $own")
                    Text("Huella de ${contact.name}: ${SecureDonations.fingerprint(contact)}")
                }
            },
            confirmButton = { TextButton(onClick = { fingerprintConfirmed.value = true }, content = ScreenLambdas.addContactText) },
            dismissButton = { TextButton(onClick = { pendingContact.value = null }, content = ScreenLambdas.cancelContactText) }
        )
    }

    pendingSummary.value?.let { summary ->
        AlertDialog(
            onDismissRequest = { pendingSummary.value = null },
            title = { Text("Rama de ${summary.sender.name}") },
            text = {
                Column(Modifier.heightIn(max = 490.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Huella del remitente: ${SecureDonations.fingerprint(summary.sender)}", style = MaterialTheme.typography.bodySmall)
                    Row { Text("Permisos: "); if (summary.full) fullOptionLabel() else standardOptionLabel() }
                    Text("${summary.people.size} personas (${summary.newPeople} nuevas) y ${summary.relations.size} parentescos:")
                    summary.people.forEach { Text("• ${it.fullName}") }
                    summary.suggestions.forEach { suggestion ->
                        val chosen = incomingMatches.value[suggestion.receivedId]
                        Text("¿${suggestion.receivedName} ya está en tu árbol?", style = MaterialTheme.typography.titleSmall)
                        Row(Modifier.selectable(chosen == null) {
                            incomingMatches.value -= suggestion.receivedId; incomingFieldChoices.value -= suggestion.receivedId
                        }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(chosen == null, null); ScreenLambdas.keepSeparateText()
                        }
                        suggestion.candidates.forEach { candidate ->
                            Row(Modifier.selectable(chosen == candidate.localId) {
                                incomingMatches.value += suggestion.receivedId to candidate.localId; incomingFieldChoices.value -= suggestion.receivedId
                            }, verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(chosen == candidate.localId, null); Text("${candidate.localName} ${candidate.localBirth}")
                            }
                            if (chosen == candidate.localId) {
                                FieldChoices(summary.fieldOptions[suggestion.receivedId]?.get(candidate.localId).orEmpty(), incomingFieldChoices.value[suggestion.receivedId].orEmpty()) {
                                    incomingFieldChoices.value += suggestion.receivedId to it
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    val uri = pendingUri.value!!
                    pendingSummary.value = null
                    scope.launch {
                        integrateShare(pendingLocalFile.value, busy, context, state.database, account, uri, incomingMatches.value, incomingFieldChoices.value, inboxRevision, message)
                    }
                }, content = ScreenLambdas.acceptBranchText)
            },
            dismissButton = { TextButton(onClick = { pendingSummary.value = null }, content = ScreenLambdas.cancelBranchText) }
        )
    }

    pair?.let { suggestion ->
        val primary = people.firstOrNull { it.id == suggestion.primaryId }
        val duplicate = people.firstOrNull { it.id == suggestion.duplicateId }
        AlertDialog(
            onDismissRequest = { pair = null },
            title = ScreenLambdas.samePersonTitle,
            text = {
                Column(Modifier.heightIn(max = 490.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Tu ficha: ${suggestion.primaryName} ${suggestion.primaryBirth}")
                    Text("Ficha recibida: ${suggestion.duplicateName} ${suggestion.duplicateBirth}")
                    if (primary != null && duplicate != null) FieldChoices(PersonFieldMerge.options(primary, duplicate), mergeChoices) { mergeChoices = it }
                }
            },
            confirmButton = {
                Button(onClick = {
                    val choices = mergeChoices
                    pair = null
                    scope.launch { shareTransfer(busy, state.database, account, suggestion, choices, message) }
                }, content = ScreenLambdas.mergeFichasText)
            },
            dismissButton = { TextButton(onClick = { pair = null }) { ScreenLambdas.keepSeparateText() } }
        )
    }
}

/**
 * PersonFieldMerge's options: a field the receiver lacks is completed without asking; a field that
 * differs takes the donor's value only when ticked.
 */
@Composable
private fun FieldChoices(options: List<PersonFieldMerge.Option>, chosen: Set<String>, onChange: (Set<String>) -> Unit) {
    options.forEach { option ->
        if (option.conflict) {
            Row(Modifier.toggleable(option.key in chosen) { onChange(if (it) chosen + option.key else chosen - option.key) }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(option.key in chosen, null)
                Text("${option.label}: usar «${option.donor}» en lugar de «${option.receiver}»")
            }
        } else {
            Text("${option.label}: se completa con «${option.donor}»")
        }
    }
}

/** "Preparar una rama": what DonationPreview selects, the permission, and the sending. */
@Composable
private fun BranchSender(
    state: WorkspaceState,
    people: List<Person>,
    relations: List<FamilyRelationship>,
    contact: SecureDonations.Contact?,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = state.account.id
    var startId by remember { mutableStateOf<String?>(null) }
    // Without a choice the branch starts at the account's titular person, its oldest own ficha.
    val start = startId ?: people.filter { PermissionRules.canDonate(it, account) }.minByOrNull(Person::createdAt)?.id.orEmpty()
    var scopes by remember { mutableStateOf(setOf(DonationPreview.ALL)) }
    var generations by remember { mutableStateOf("3") }
    var excluded by remember { mutableStateOf(emptySet<String>()) }
    var full by remember { mutableStateOf(false) }
    var askFull by remember { mutableStateOf(false) }
    val preview = DonationPreview.select(people, relations, account, start, scopes, generations.toIntOrNull() ?: 1, excluded)

    FamilyPersonPicker("Desde", people.filterNot(Person::trashed), start) { startId = it }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DonationPreview.SCOPES.forEach { option ->
            FilterChip(selected = option in scopes, onClick = { scopes = if (option in scopes) scopes - option else scopes + option }, label = { Text(option) })
        }
    }
    OutlinedTextField(
        value = generations, onValueChange = { generations = it.filter(Char::isDigit) }, label = { Text("Generaciones") },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
    Text("Se enviarán ${preview.included.size} personas", style = MaterialTheme.typography.titleSmall)
    (preview.included + people.filter { it.id in excluded }).forEach { person ->
        Row(Modifier.toggleable(person.id !in excluded) { excluded = if (it) excluded - person.id else excluded + person.id }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(person.id !in excluded, null); Text(person.fullName)
        }
    }
    if (preview.blocked.isNotEmpty()) {
        Text("No se pueden reenviar (fichas recibidas de otra persona):", style = MaterialTheme.typography.titleSmall)
        preview.blocked.forEach { Text("• ${it.fullName}") }
    }
    Row(Modifier.selectable(!full) { full = false }, verticalAlignment = Alignment.CenterVertically) { RadioButton(!full, null); standardOptionLabel() }
    Row(Modifier.selectable(full) { askFull = true }, verticalAlignment = Alignment.CenterVertically) { RadioButton(full, null); fullOptionLabel() }
    Button(onClick = {
        scope.launch {
            busy.value = true
            try {
                // A recipient account on this phone also finds the branch in its inbox.
                val local = AccountStore(context).all().any { it.id == contact?.accountId }
                val branch = withContext(Dispatchers.IO) {
                    sendPreparedContent(context, state.database, account, contact, preview.included, preview.relations, full, !local)
                }
                shareBytes(context, branch.fileName, branch.bytes)
                message.value = "Rama segura para ${contact?.name}: ${preview.included.size} personas."
            } catch (e: Exception) {
                message.value = e.message.orEmpty()
            } finally {
                busy.value = false
            }
        }
    }, content = sendSecureBranchButtonContent)
    if (askFull) {
        AlertDialog(
            onDismissRequest = { askFull = false },
            title = ScreenLambdas.fullShareTitle,
            text = ScreenLambdas.fullShareWarningText,
            confirmButton = { TextButton(onClick = { full = true; askFull = false }, content = confirmShareButtonContent) },
            dismissButton = { TextButton(onClick = { askFull = false }, content = ScreenLambdas.cancelFullShareText) }
        )
    }
}
