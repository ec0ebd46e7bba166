package com.ixrivik.appflometro

/**
 * File-private, so only code in this file can create one.
 */
private data class ReportRange(
    val from: Long,
    val to: Long
)
