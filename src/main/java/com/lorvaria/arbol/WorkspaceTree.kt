package com.lorvaria.arbol

import androidx.compose.runtime.Composable

@Composable
internal fun TreeSection(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>) {
}

