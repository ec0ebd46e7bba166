/*
 * Loads and saves a profile's action plan through the database DAO, running the legacy migration
 * check before every access so the data read or written is already migrated.
 */
package com.ixrivik.appflometro

import android.content.Context

object ActionPlanStorage {

    fun loadPlan(context: Context, profileId: String): ZoneActionPlan {
        LegacyDataMigrator.ensureMigrated(context)
        // With no stored row, a default plan holding only the profile id is returned; nothing is
        // written until savePlan.
        return PeakflometroDatabase.get(context).dao().getActionPlan(profileId)?.toModel()
            ?: ZoneActionPlan(profileId = profileId)
    }

    fun savePlan(context: Context, plan: ZoneActionPlan) {
        LegacyDataMigrator.ensureMigrated(context)
        PeakflometroDatabase.get(context).dao().upsertActionPlan(plan.toEntity())
    }
}
