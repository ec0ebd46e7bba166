/*
 * Supplies the Spanish label for the restore or import button, chosen from the operation passed
 * in.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ButtonLabelContent(
    private val selectedOperation: PendingDataOperation
) {
    @Composable fun RowScope.Content() {
        // Any operation other than RESTORE falls through to the import label.
        Text(
            if (selectedOperation == PendingDataOperation.RESTORE) {
                "Restaurar"
            } else {
                "Importar"
            }
        )
    }
}
