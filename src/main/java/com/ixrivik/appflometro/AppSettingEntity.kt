package com.ixrivik.appflometro

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored setting. Writing a key that already exists replaces its value.
 */
@Entity(tableName = "app_settings")
data class AppSettingEntity(
    @PrimaryKey val key: String,
    val value: String,
)
