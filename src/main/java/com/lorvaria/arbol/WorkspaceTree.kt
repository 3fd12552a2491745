/*
 * Draws the family tree section and its export dialog from plain Compose state. The centre person
 * comes from the last opened card, or else from the account's earliest-created own person. The
 * tree is laid out twice. The first layout covers everyone and decides which parent links, and so
 * which collapse toggles, exist. BranchCollapse then turns the collapsed ids into hidden people,
 * and the second layout, drawn by FamilyTreeGraph, leaves them out. Export is two-step: confirming
 * the dialog opens the system's create-document picker, and only when a location comes back is the
 * allowed selection laid out again and written by savePdf or savePng.
 */
package com.lorvaria.arbol

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The first label is the default branch. The selected label itself is passed to FamilyGraph.layout
 * as the branch value.
 */
private val treeBranches = listOf("Completo", "Antepasados", "Descendientes")

/**
 * The Árbol section: the tree of the open person (or of the account's own first person) drawn by
 * FamilyTreeGraph, its controls, collapsible branches and the PDF or PNG export.
 */
@Composable
internal fun TreeSection(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accountId = state.account.id
    // The tree stays on the last person opened from it or from the list after their card closes.
    var focus by remember { mutableStateOf<String?>(null) }
    // Keyed on openPersonId, so this runs again only when it changes. A null, a closed card,
    // leaves focus on the last person.
    LaunchedEffect(state.openPersonId) { state.openPersonId?.let { focus = it } }
    // Trashed people are left out only when choosing the centre; both layouts still receive the
    // full list.
    val living = people.filter { !it.trashed }
    // If the focused person was trashed or deleted, the centre falls back to the oldest OWN person
    // authored by this account. If there is none, it is the empty string.
    val center = focus?.takeIf { id -> living.any { it.id == id } }
        ?: living.filter { it.permission == PermissionRules.OWN && it.originalAuthor == accountId }.minByOrNull { it.createdAt }?.id
        ?: ""
    var branch by remember { mutableStateOf(treeBranches.first()) }
    // Starts at 4; the minus and plus buttons keep it within 1 to 15.
    var generations by remember { mutableIntStateOf(4) }
    var vertical by remember { mutableStateOf(true) }
    var zoom by remember { mutableFloatStateOf(1f) }
    // Each fit tap only increments this value, so every tap hands FamilyTreeGraph a new number.
    var fitRequest by remember { mutableIntStateOf(0) }
    var showLegend by remember { mutableStateOf(false) }
    // Ids of people whose ancestor or descendant branch is folded. New sets are assigned on each
    // toggle, so the remember keys below see the change.
    var collapseAncestors by remember { mutableStateOf(emptySet<String>()) }
    var collapseDescendants by remember { mutableStateOf(emptySet<String>()) }

    // The whole tree decides which cards carry a toggle; the collapsed branches are then left out
    // of the drawn layout. BranchCollapse takes parent links as (parent, child).
    val full = remember(people, relations, center, branch, generations, vertical) {
        FamilyGraph.layout(people, relations, center, branch, generations, vertical)
    }
    // Parent relations are kept only when both ends are in the full layout. Two parent-type
    // relations between the same pair collapse into one (parent, child) pair through distinct.
    val parentLinks = remember(full, relations) {
        val ids = full.nodes.map { it.id }.toSet()
        relations.filter { it.type in FamilyGraph.parentTypes && it.fromPerson in ids && it.toPerson in ids }
            .map { it.fromPerson to it.toPerson }.distinct()
    }
    val collapse = remember(parentLinks, collapseAncestors, collapseDescendants, center) {
        BranchCollapse.compute(collapseAncestors, collapseDescendants, parentLinks, center)
    }
    // Hidden ids are removed from the whole people list, not from the living list.
    val shownPeople = remember(people, collapse) { people.filter { it.id !in collapse.hidden } }
    // Same keys as the full layout except shownPeople. A collapse change therefore redoes only
    // this layout and keeps the toggles from the full one.
    val graph = remember(shownPeople, relations, center, branch, generations, vertical) {
        FamilyGraph.layout(shownPeople, relations, center, branch, generations, vertical)
    }

    var showExport by remember { mutableStateOf(false) }
    var exportPng by remember { mutableStateOf(false) }
    // These are MutableState objects, not delegated vars, so the holders themselves can be handed
    // to savePdf and savePng.
    val exportPhotos = remember { mutableStateOf(true) }
    val exportTitle = remember { mutableStateOf("Mi Árbol Genealógico") }
    val exportLandscape = remember { mutableStateOf(false) }
    val exportA4 = remember { mutableStateOf(true) }
    val exportHigh = remember { mutableStateOf(false) }
    // Blank hides the status line under the toolbar; it is cleared each time the dialog opens.
    val exportMessage = remember { mutableStateOf("") }
    // Only what this account may pass on is exported, laid out as the tree now shows it.
    fun exportChoice() = TreeExport.allowed(shownPeople, relations, accountId, false)
    fun exportLayout(chosen: TreeExport.Selection) =
        FamilyGraph.layout(chosen.people, chosen.relations, center, branch, generations, vertical)
    // A null uri means the picker was cancelled. Nothing is written and the message stays blank.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null) scope.launch {
            val chosen = exportChoice()
            savePdf(context, uri, exportLayout(chosen), chosen, accountId, exportPhotos, exportTitle, exportLandscape, exportA4, exportMessage)
        }
    }
    val pngLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) scope.launch {
            val chosen = exportChoice()
            savePng(context, uri, exportLayout(chosen), chosen, accountId, exportPhotos, exportHigh, exportMessage)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each chip remembers its own requester. A tap selects the branch and hands that
            // requester to bringBranchIntoView inside the horizontally scrolling row.
            treeBranches.forEach { name ->
                val requester = remember { BringIntoViewRequester() }
                FilterChip(
                    selected = branch == name,
                    onClick = { branch = name; scope.launch { bringBranchIntoView(requester) } },
                    label = { Text(name) },
                    modifier = Modifier.bringIntoViewRequester(requester)
                )
            }
            IconButton(onClick = { generations = (generations - 1).coerceAtLeast(1) }) { Icon(Icons.Default.Remove, "Menos generaciones") }
            Text("$generations generaciones", style = MaterialTheme.typography.labelMedium)
            IconButton(onClick = { generations = (generations + 1).coerceAtMost(15) }) { Icon(Icons.Default.Add, "Más generaciones") }
            // Vertical and Horizontal are two chips over one boolean, so exactly one is always
            // selected.
            FilterChip(selected = vertical, onClick = { vertical = true }, label = { Text("Vertical") })
            FilterChip(selected = !vertical, onClick = { vertical = false }, label = { Text("Horizontal") })
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both buttons step by a factor of 1.25 and clamp to .18 to 2.5. Starting from 1,
            // eight zoom-outs give 0.168, clamped to .18. Five zoom-ins give 3.05, clamped to 2.5.
            IconButton(onClick = { zoom = (zoom / 1.25f).coerceIn(.18f, 2.5f) }, content = ScreenLambdas.zoomOutIcon)
            IconButton(onClick = { zoom = (zoom * 1.25f).coerceIn(.18f, 2.5f) }, content = ScreenLambdas.zoomInIcon)
            IconButton(onClick = { fitRequest++ }, content = ScreenLambdas.fitTreeIcon)
            IconButton(onClick = { showLegend = !showLegend }, content = ScreenLambdas.legendIcon)
            // The previous export result is cleared before a new dialog opens.
            IconButton(onClick = { exportMessage.value = ""; showExport = true }, content = ScreenLambdas.exportIcon)
        }
        if (showLegend) Row(Modifier.padding(horizontal = 12.dp)) { TreeLegend() }
        if (exportMessage.value.isNotBlank()) {
            Text(exportMessage.value, Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall)
        }
        // The drawn graph uses the collapsed layout, while the toggle flags come from parentLinks
        // of the full layout. A folded card therefore keeps its toggle: hasParents holds every
        // child end and hasChildren every parent end. The hidden sets passed here are the user's
        // choices; the counts come from BranchCollapse.
        FamilyTreeGraph(
            people = people,
            account = accountId,
            graph = graph,
            enabled = true,
            zoom = zoom,
            onZoom = { zoom = it },
            centerId = center,
            onPerson = { state.openPersonId = it },
            fitRequest = fitRequest,
            modifier = Modifier.weight(1f),
            hasParents = parentLinks.map { it.second }.toSet(),
            hasChildren = parentLinks.map { it.first }.toSet(),
            hiddenAncestors = collapseAncestors,
            hiddenDescendants = collapseDescendants,
            ancestorCounts = collapse.ancestorCounts,
            descendantCounts = collapse.descendantCounts,
            onToggleAncestors = { id -> collapseAncestors = if (id in collapseAncestors) collapseAncestors - id else collapseAncestors + id },
            onToggleDescendants = { id -> collapseDescendants = if (id in collapseDescendants) collapseDescendants - id else collapseDescendants + id }
        )
    }

    // PNG shows only the quality option; PDF shows title, orientation and paper size. The photos
    // option is shared by both.
    if (showExport) {
        AlertDialog(
            onDismissRequest = { showExport = false },
            title = saveTreeText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row {
                        ExportChoice("PDF", !exportPng) { exportPng = false }
                        ExportChoice("PNG", exportPng) { exportPng = true }
                    }
                    ExportOption("Incluir fotos", exportPhotos.value) { exportPhotos.value = it }
                    if (exportPng) {
                        ExportOption("Alta calidad", exportHigh.value) { exportHigh.value = it }
                    } else {
                        OutlinedTextField(value = exportTitle.value, onValueChange = { exportTitle.value = it }, label = pdfTitleText, singleLine = true)
                        ExportOption("Página horizontal", exportLandscape.value) { exportLandscape.value = it }
                        Row {
                            ExportChoice("A4", exportA4.value) { exportA4.value = true }
                            ExportChoice("Carta", !exportA4.value) { exportA4.value = false }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showExport = false
                    if (exportPng) pngLauncher.launch("arbol.png") else pdfLauncher.launch("${exportTitle.value.ifBlank { "arbol" }}.pdf")
                }, content = saveLocationText)
            },
            dismissButton = { TextButton(onClick = { showExport = false }, content = cancelText) }
        )
    }
}

@Composable
private fun ExportOption(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target, and the Checkbox gets a null handler so a tap is handled
    // once, by the row.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

@Composable
private fun ExportChoice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // As with ExportOption, the row handles selection and the RadioButton's own click is disabled.
    Row(Modifier.selectable(selected, onClick = onSelect).padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
