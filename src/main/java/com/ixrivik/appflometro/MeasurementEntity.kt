/*
 * Stores one measurement as a Room row in which only id, profileId and timestamp are plain
 * columns, so queries can filter or sort by those and no other field. The secondary constructor
 * packs every other field into a JSONObject and encrypts it with encryptJson into
 * encryptedPayload. Each public getter then decrypts that whole payload and reads one key. Rows
 * are tied to a profile row through profileId.
 */
package com.ixrivik.appflometro

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import org.json.JSONException
import org.json.JSONObject

/**
 * The cascading foreign key removes a profile's measurements when its profiles row is deleted, and
 * the profileId index keeps those lookups from scanning the table.
 */
@Entity(
    tableName = "measurements",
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
data class MeasurementEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val timestamp: Long,
    val encryptedPayload: String,
) {
    /**
     * JSONException is declared for Java callers, since building the payload goes through
     * JSONObject.put.
     */
    @Throws(JSONException::class)
    constructor(
        id: String,
        profileId: String,
        timestamp: Long,
        attempt1: Int?,
        attempt2: Int?,
        attempt3: Int?,
        bestValue: Int,
        personalBestAtMeasurement: Int?,
        percentage: Int?,
        zone: String,
        moment: String,
        bronchodilatorTiming: String,
        symptomsJson: String,
        medicationIdsJson: String,
        rescueMedicationUsesJson: String,
        medication: String,
        observations: String,
        symptomIntensity: String,
        dyspneaScore: Int?,
        customSymptoms: String,
        triggersJson: String,
        customTrigger: String,
    ) : this(
        id,
        profileId,
        timestamp,
        encryptJson(
            JSONObject().apply {
                // Nullable fields go through putNullable and are read back through optionalInt, so
                // those two helpers must agree on how a missing value is stored.
                putNullable("attempt1", attempt1)
                putNullable("attempt2", attempt2)
                putNullable("attempt3", attempt3)
                // bestValue is never null, so it uses a plain put.
                put("bestValue", bestValue)
                putNullable("personalBestAtMeasurement", personalBestAtMeasurement)
                putNullable("percentage", percentage)
                put("zone", zone)
                put("moment", moment)
                put("bronchodilatorTiming", bronchodilatorTiming)
                // Fields that already hold JSON text are stored as plain strings nested inside the
                // payload, not as parsed arrays.
                put("symptomsJson", symptomsJson)
                put("medicationIdsJson", medicationIdsJson)
                put("rescueMedicationUsesJson", rescueMedicationUsesJson)
                put("medication", medication)
                put("observations", observations)
                put("symptomIntensity", symptomIntensity)
                putNullable("dyspneaScore", dyspneaScore)
                put("customSymptoms", customSymptoms)
                put("triggersJson", triggersJson)
                put("customTrigger", customTrigger)
            }
        ),
    )

    // Decrypted again on every access; nothing is cached.
    private val payload: JSONObject get() = decryptJson(encryptedPayload)
    val attempt1: Int? get() = payload.optionalInt("attempt1")
    val attempt2: Int? get() = payload.optionalInt("attempt2")
    val attempt3: Int? get() = payload.optionalInt("attempt3")
    /**
     * optInt returns 0 when the key is absent or not numeric, so a payload without bestValue reads
     * as 0 instead of throwing.
     */
    val bestValue: Int get() = payload.optInt("bestValue")
    val personalBestAtMeasurement: Int? get() = payload.optionalInt("personalBestAtMeasurement")
    val percentage: Int? get() = payload.optionalInt("percentage")
    /**
     * optString returns an empty string for an absent key.
     */
    val zone: String get() = payload.optString("zone")
    val moment: String get() = payload.optString("moment")
    val bronchodilatorTiming: String get() = payload.optString("bronchodilatorTiming")
    /**
     * List-like fields fall back to "[]". For example, a payload written without symptomsJson
     * reads back as an empty JSON array that callers can still parse.
     */
    val symptomsJson: String get() = payload.optString("symptomsJson", "[]")
    val medicationIdsJson: String get() = payload.optString("medicationIdsJson", "[]")
    val rescueMedicationUsesJson: String get() = payload.optString("rescueMedicationUsesJson", "[]")
    val medication: String get() = payload.optString("medication")
    val observations: String get() = payload.optString("observations")
    /**
     * A missing intensity reads as "NONE" rather than as an empty string.
     */
    val symptomIntensity: String get() = payload.optString("symptomIntensity", "NONE")
    val dyspneaScore: Int? get() = payload.optionalInt("dyspneaScore")
    val customSymptoms: String get() = payload.optString("customSymptoms")
    val triggersJson: String get() = payload.optString("triggersJson", "[]")
    val customTrigger: String get() = payload.optString("customTrigger")
}
