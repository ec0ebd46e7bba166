/*
 * Draws a navigation drawer item indented 24 dp from the start edge, so it reads as a child of the
 * group header above it. The caller supplies the selection and the click.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A drawer item indented under its group header. */
@Composable
fun HierarchicalDrawerChild(label: String, selected: Boolean, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(start = 24.dp)
    )
}
