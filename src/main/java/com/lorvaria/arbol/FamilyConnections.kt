/*
 * Lets a user edit one person's typed parents and partners in a dialog, then validates the edits
 * before handing them back. FamilyPersonPicker is a reusable dropdown that reports a chosen person
 * id or null. FamilyConnectionsDialog seeds its editable state from the existing
 * FamilyRelationship links and shows one picker per parent type plus a checkbox list of partner
 * candidates. Saving runs checks in a fixed order: date format, then complete dates for reminders,
 * then cycle detection, then ownership of any changed or removed link. Only if every check passes
 * does it pass the parent map and partner edits to onSave.
 */
package com.lorvaria.arbol

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun FamilyPersonPicker(
    label: String,
    options: List<Person>,
    selectedId: String?,
    onChoose: (String?) -> Unit
) {
    // Local open/closed state of the menu; it is independent per picker instance.
    var expanded by remember { mutableStateOf(false) }
    // A selectedId that is not among options, such as a trashed person, is shown as "No
    // registrado" even though the caller still holds that id.
    val selected = options.firstOrNull { it.id == selectedId }
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${selected?.fullName ?: "No registrado"}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The null entry comes first so a parent slot can always be cleared.
            DropdownMenuItem(text = { Text("No registrado") }, onClick = {
                onChoose(null); expanded = false
            })
            // Sorting lowercases names so ordering ignores case; for example "ana" sorts before
            // "Bruno".
            options.sortedBy { it.fullName.lowercase() }.forEach { person ->
                DropdownMenuItem(text = { Text(person.fullName) }, onClick = {
                    onChoose(person.id)
                    expanded = false
                })
            }
        }
    }
}

@Composable
fun FamilyConnectionsDialog(
    person: Person,
    people: List<Person>,
    links: List<FamilyRelationship>,
    account: String,
    onClose: () -> Unit,
    onSave: (Map<String, String?>, Map<String, PartnerEdit>) -> Unit
) {
    // The context is only read by the notification-permission check in the anniversary switch.
    val context = LocalContext.current
    // The result callback is empty, so a denied permission is not reported back to this dialog.
    val permissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { }
    // linkedMapOf keeps insertion order, so pickers render and are validated in this sequence.
    val parentLabels = linkedMapOf(
        "FATHER" to "Padre", "MOTHER" to "Madre",
        "ADOPTIVE_FATHER" to "Padre adoptivo", "ADOPTIVE_MOTHER" to "Madre adoptiva"
    )
    // Each typed slot takes the first incoming link of that type; the link's fromPerson is the
    // parent. A type with no link maps to null.
    val initialParents = parentLabels.keys.associateWith { type ->
        links.firstOrNull { it.toPerson == person.id && it.type == type }?.fromPerson
    }
    // Keyed on person.id, so the edits reset when the dialog switches to another person but
    // survive recomposition.
    var parents by remember(person.id) { mutableStateOf(initialParents) }
    // Partner links are matched in both directions because either side may be stored as
    // fromPerson.
    val partnerLinks = links.filter {
        it.type in FamilyGraph.partnerTypes && (it.fromPerson == person.id || it.toPerson == person.id)
    }
    // The set collapses several links with the same partner into one editable entry.
    val partnerIds = partnerLinks.map { relation ->
        if (relation.fromPerson == person.id) relation.toPerson else relation.fromPerson
    }.toSet()
    var partners by remember(person.id) {
        mutableStateOf(partnerIds.associateWith { other ->
            // The first link with this partner defines the initial edit state
            val relation = partnerLinks.first {
                (if (it.fromPerson == person.id) it.toPerson else it.fromPerson) == other
            }
            // A partner counts as separated only when that first link's type is EX_PARTNER.
            PartnerEdit(relation.type == "EX_PARTNER", relation.marriageDate, relation.marriageReminder)
        })
    }
    // Not keyed on person.id, so an error message can outlive a person switch until the next edit
    // clears it.
    var error by remember { mutableStateOf("") }
    // Excluding the person themself keeps anyone from being picked as their own parent or partner.
    val options = people.filter { !it.trashed && it.id != person.id }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Familia de ${person.firstName}") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 490.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Text("Elige los progenitores que conozcas. Puedes dejar campos vacíos.")
                parentLabels.forEach { (key, label) ->
                    FamilyPersonPicker(label, options, parents[key]) {
                        // Map plus replaces the value for this type, and any choice clears the
                        // previous validation error.
                        parents = parents + (key to it); error = ""
                    }
                }
                // Untyped "PARENT" links have no picker here and are left untouched on save; this
                // note tells the user so.
                if (links.any { it.toPerson == person.id && it.type == "PARENT" }) {
                    Text(
                        "Hay progenitores sin tipo definido; se conservarán.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                HorizontalDivider()
                Text("Parejas (opcional)", style = MaterialTheme.typography.titleSmall)
                options.sortedBy { it.fullName.lowercase() }.forEach { candidate ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Unchecking drops the partner's whole edit, including date and reminder;
                        // re-checking starts again from a default PartnerEdit().
                        Checkbox(
                            checked = candidate.id in partners,
                            onCheckedChange = {
                                partners = if (it) partners + (candidate.id to PartnerEdit()) else partners - candidate.id
                            }
                        )
                        Text(candidate.fullName, modifier = Modifier.weight(1f))
                        if (candidate.id in partners) {
                            Text("Separados", style = MaterialTheme.typography.labelSmall)
                            // Shown only for selected partners, so getValue in the handler cannot
                            // fail.
                            Checkbox(
                                checked = partners[candidate.id]?.separated == true,
                                onCheckedChange = {
                                    partners = partners + (candidate.id to partners.getValue(candidate.id).copy(separated = it))
                                }
                            )
                        }
                    }
                    if (candidate.id in partners) {
                        // The handlers below copy from this snapshot of the edit taken at
                        // composition time.
                        val edit = partners.getValue(candidate.id)
                        DateEntryField(
                            value = edit.marriageDate,
                            onValueChange = { partners = partners + (candidate.id to edit.copy(marriageDate = it)) },
                            label = "Fecha de matrimonio con ${candidate.firstName} (opcional)"
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Avisar aniversario de matrimonio", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            // The reminder switch is disabled for separated partners, and the save
                            // check also ignores reminders on separated entries.
                            Switch(
                                checked = edit.remindAnniversary,
                                onCheckedChange = {
                                    partners = partners + (candidate.id to edit.copy(remindAnniversary = it))
                                    if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                        !DailyFamilyAlerts.permissionGranted(context)
                                    ) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                },
                                enabled = !edit.separated
                            )
                        }
                    }
                }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val selectedParents = parents.values.filterNotNull()
                if (partners.values.any { !FamilyDates.valid(it.marriageDate) }) {
                    error = "Revisa las fechas de matrimonio."
                    return@TextButton
                }
                if (partners.values.any { it.remindAnniversary && !it.separated && FamilyDates.complete(it.marriageDate) == null }) {
                    error = "Para recibir avisos escribe la fecha completa del matrimonio."
                    return@TextButton
                }
                if (selectedParents.any { !FamilyGraph.canAssignParent(person.id, it, links) }) {
                    error = "Una relación crearía un círculo familiar incorrecto."
                    return@TextButton
                }
                parentLabels.keys.forEach { type ->
                    val existing = links.firstOrNull { it.toPerson == person.id && it.type == type }
                    // Clearing a slot also counts as a change, since null differs from the
                    // existing fromPerson; an unchanged slot never needs donation rights.
                    if (existing != null && existing.fromPerson != parents[type] &&
                        !PermissionRules.canDonate(existing, account)
                    ) {
                        error = "No puedes modificar un parentesco recibido sin permisos plenos."
                        return@TextButton
                    }
                }
                partnerLinks.forEach { relation ->
                    val other = if (relation.fromPerson == person.id) relation.toPerson else relation.fromPerson
                    val target = partners[other]
                    // A link is kept only if the partner is still selected and the separated flag,
                    // date and reminder all match. Any difference means the link is altered or
                    // removed, which needs donation rights.
                    val kept = other in partners &&
                        (relation.type == "EX_PARTNER") == target?.separated &&
                        relation.marriageDate == target?.marriageDate &&
                        relation.marriageReminder == target?.remindAnniversary
                    if (!kept && !PermissionRules.canDonate(relation, account)) {
                        error = "No puedes retirar una relación recibida sin permisos plenos."
                        return@TextButton
                    }
                }
                onSave(parents, partners)
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClose) { Text("Cancelar") } }
    )
}
