/*
 * Persists rescue use records as one JSON array string in private shared preferences.
 * saveRescueUses replaces the whole stored array, so callers load, change and save the complete
 * list, and loadRescueUses reads it back newest first.
 */
package com.ixrivik.appflometro

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object RescueUseStorage {
    private const val PREFS_NAME = "peakflometro_rescue_uses"
    private const val KEY_RESCUE_USES = "rescue_uses"

    fun loadRescueUses(context: Context): List<RescueUseRecord> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Nothing saved yet yields an empty list rather than an error.
        val raw = prefs.getString(KEY_RESCUE_USES, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Missing fields fall back to the optString and optLong defaults, empty text
                    // and timestamp 0, so a missing id stays empty and is not regenerated.
                    val obj = array.getJSONObject(index)
                    add(
                        RescueUseRecord(
                            id = obj.optString("id"),
                            profileId = obj.optString("profileId"),
                            medicationId = obj.optString("medicationId"),
                            timestamp = obj.optLong("timestamp"),
                            quantity = obj.optString("quantity"),
                            unit = try {
                                // An absent or unknown unit name falls back to INHALATION instead
                                // of failing the whole load.
                                MedicationUnit.valueOf(obj.optString("unit", MedicationUnit.INHALATION.name))
                            } catch (_: Exception) {
                                MedicationUnit.INHALATION
                            },
                            customUnit = obj.optString("customUnit"),
                            observations = obj.optString("observations")
                        )
                    )
                }
            }.sortedByDescending { it.timestamp }
        } catch (_: Exception) {
            // Invalid JSON or a non-object entry discards every record, not just the bad one.
            emptyList()
        }
    }

    /**
     * Writes the records in the given order; the order on read comes from the timestamp sort.
     */
    fun saveRescueUses(context: Context, records: List<RescueUseRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject().apply {
                    put("id", record.id)
                    put("profileId", record.profileId)
                    put("medicationId", record.medicationId)
                    put("timestamp", record.timestamp)
                    put("quantity", record.quantity)
                    put("unit", record.unit.name)
                    put("customUnit", record.customUnit)
                    put("observations", record.observations)
                }
            )
        }
        // apply() writes asynchronously and reports no failure to the caller.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_RESCUE_USES, array.toString())
            .apply()
    }
}
