/*
 * Reads and writes user profiles and the active profile id through the Room DAO, mapping between
 * UserProfile and ProfileEntity. Each method calls LegacyDataMigrator.ensureMigrated before
 * touching the database, so older data is handled before any read or write.
 */
package com.ixrivik.appflometro

import android.content.Context

object ProfileStorage {

    const val ACTIVE_PROFILE_KEY = "active_profile_id"

    fun loadProfiles(context: Context): List<UserProfile> {
        LegacyDataMigrator.ensureMigrated(context)
        return PeakflometroDatabase.get(context).dao().getProfiles().map(ProfileEntity::toModel)
    }

    fun saveProfiles(context: Context, profiles: List<UserProfile>) {
        LegacyDataMigrator.ensureMigrated(context)
        val database = PeakflometroDatabase.get(context)
        // Deletes every profile and then writes the given list inside one transaction, so readers
        // never see a half-replaced table and a failure leaves the old profiles in place; an empty
        // list leaves the table empty.
        database.runInTransaction {
            database.dao().deleteProfiles()
            if (profiles.isNotEmpty()) {
                database.dao().upsertProfiles(profiles.map(UserProfile::toEntity))
            }
        }
    }

    fun loadActiveProfileId(context: Context): String? {
        LegacyDataMigrator.ensureMigrated(context)
        // A stored blank value is returned as null, the same result as a missing setting.
        return PeakflometroDatabase.get(context).dao().getSetting(ACTIVE_PROFILE_KEY)?.takeIf { it.isNotBlank() }
    }

    fun saveActiveProfileId(context: Context, profileId: String?) {
        LegacyDataMigrator.ensureMigrated(context)
        val dao = PeakflometroDatabase.get(context).dao()
        // A null or blank id removes the setting instead of storing an empty value; any other id
        // is written under ACTIVE_PROFILE_KEY.
        if (profileId.isNullOrBlank()) {
            dao.deleteSetting(ACTIVE_PROFILE_KEY)
        } else {
            dao.putSetting(AppSettingEntity(ACTIVE_PROFILE_KEY, profileId))
        }
    }
}
