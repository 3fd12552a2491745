package com.lorvaria.arbol

import androidx.compose.runtime.Composable

@Composable
internal fun PeopleSection(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>) {
}

@Composable
internal fun PersonCardHost(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>) {
}

@Composable
internal fun TrashDialog(state: WorkspaceState, people: List<Person>) {
}

