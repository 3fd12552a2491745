package com.lorvaria.arbol

import androidx.compose.runtime.Composable

@Composable
internal fun DatesSection(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>) {
}

