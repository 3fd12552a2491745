package com.lorvaria.arbol

import androidx.compose.runtime.Composable

@Composable
internal fun SharingSection(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>, pendingDocument: android.net.Uri?, consumePendingDocument: () -> Unit) {
}

