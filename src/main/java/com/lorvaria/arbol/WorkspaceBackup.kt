package com.lorvaria.arbol

import androidx.compose.runtime.Composable

@Composable
internal fun BackupSection(state: WorkspaceState) {
}

