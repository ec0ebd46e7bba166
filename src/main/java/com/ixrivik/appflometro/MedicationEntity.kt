/*
 * Stores one medication of a profile as a Room row in which only id and profileId are readable
 * columns. The secondary constructor puts all nine descriptive fields into a JSONObject and
 * encrypts it with encryptJson. Each getter decrypts the whole payload again to read its single
 * key.
 */
package com.ixrivik.appflometro

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import org.json.JSONException
import org.json.JSONObject

/**
 * Deleting a profile row cascades to its medications, and the profileId index keeps those lookups
 * from scanning the table.
 */
@Entity(
    tableName = "medications",
    foreignKeys = [
        ForeignKey(
            entity = ProfileEntity::class,
            parentColumns = ["id"],
            childColumns = ["profileId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("profileId")],
)
data class MedicationEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val encryptedPayload: String,
) {
    /**
     * Every field here is a non-null String written with put, so unlike the measurement payload no
     * key is ever left out on purpose.
     */
    @Throws(JSONException::class)
    constructor(
        id: String,
        profileId: String,
        name: String,
        activeIngredient: String,
        type: String,
        dosePresentation: String,
        usualQuantity: String,
        usualUnit: String,
        customUnit: String,
        usualFrequency: String,
        customSchedule: String,
    ) : this(
        id,
        profileId,
        encryptJson(
            JSONObject()
                .put("name", name)
                .put("activeIngredient", activeIngredient)
                .put("type", type)
                .put("dosePresentation", dosePresentation)
                .put("usualQuantity", usualQuantity)
                .put("usualUnit", usualUnit)
                .put("customUnit", customUnit)
                .put("usualFrequency", usualFrequency)
                .put("customSchedule", customSchedule)
        ),
    )

    // Decrypted again on every access; nothing is cached.
    private val payload: JSONObject get() = decryptJson(encryptedPayload)
    /**
     * optString yields an empty string for a missing key, and none of these getters has another
     * default. A payload lacking a field therefore reads as empty instead of throwing.
     */
    val name: String get() = payload.optString("name")
    val activeIngredient: String get() = payload.optString("activeIngredient")
    val type: String get() = payload.optString("type")
    val dosePresentation: String get() = payload.optString("dosePresentation")
    val usualQuantity: String get() = payload.optString("usualQuantity")
    val usualUnit: String get() = payload.optString("usualUnit")
    val customUnit: String get() = payload.optString("customUnit")
    val usualFrequency: String get() = payload.optString("usualFrequency")
    val customSchedule: String get() = payload.optString("customSchedule")
}
