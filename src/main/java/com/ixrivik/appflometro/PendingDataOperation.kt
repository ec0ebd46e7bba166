/*
 * Lists the two kinds of pending data operation: restore and import.
 */
package com.ixrivik.appflometro

enum class PendingDataOperation {
    RESTORE,
    IMPORT
}
