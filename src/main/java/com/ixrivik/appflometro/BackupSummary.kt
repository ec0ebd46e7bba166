package com.ixrivik.appflometro

/** Row counts of a backup file or of the local database. */
data class BackupSummary(
    val profiles: Int,
    val measurements: Int,
    val medications: Int,
    val medicationUses: Int,
    val actionPlans: Int
)
