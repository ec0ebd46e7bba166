package com.ixrivik.appflometro

/**
 * from and to are inclusive bounds of the report period.
 */
internal data class ReportRange(
    val from: Long,
    val to: Long
)
