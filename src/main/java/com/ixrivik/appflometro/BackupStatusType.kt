package com.ixrivik.appflometro

/** Sets the colour and heading of the status card on the data screen. */
enum class BackupStatusType {
    SUCCESS,
    ERROR,
    INFO
}
