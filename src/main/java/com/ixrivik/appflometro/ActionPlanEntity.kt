/*
 * Keeps a profile's zone action plan as just a profile id and one encrypted string. The secondary
 * constructor packs every plan field into a JSONObject and encrypts it through encryptJson. Each
 * public property decrypts the whole payload on read and pulls out one key, using a default when
 * the key is missing. The per-zone medication id lists arrive and leave as JSON array strings; the
 * conversion to and from lists happens in the mapping functions elsewhere.
 */
package com.ixrivik.appflometro

import org.json.JSONObject

data class ActionPlanEntity(
    val profileId: String,
    val encryptedPayload: String
) {
    constructor(
        profileId: String,
        greenInstructions: String,
        greenMedicationIdsJson: String,
        yellowInstructions: String,
        yellowMedicationIdsJson: String,
        redInstructions: String,
        redMedicationIdsJson: String,
        useCustomZoneLimits: Boolean,
        customGreenMin: Int?,
        customYellowMin: Int?,
        updatedAt: Long
    ) : this(
        profileId = profileId,
        // All plan fields are stored together as one encrypted JSON payload
        encryptedPayload = encryptJson(
            JSONObject().apply {
                put("greenInstructions", greenInstructions)
                put("greenMedicationIdsJson", greenMedicationIdsJson)
                put("yellowInstructions", yellowInstructions)
                put("yellowMedicationIdsJson", yellowMedicationIdsJson)
                put("redInstructions", redInstructions)
                put("redMedicationIdsJson", redMedicationIdsJson)
                put("useCustomZoneLimits", useCustomZoneLimits)
                // Null limits are written as JSONObject.NULL so that optionalInt reads them back
                // as null rather than 0.
                putNullable("customGreenMin", customGreenMin)
                putNullable("customYellowMin", customYellowMin)
                put("updatedAt", updatedAt)
            }
        )
    )

    /**
     * Not cached: every property read decrypts and parses the full payload again, so reading all
     * ten properties does ten decryptions.
     */
    private val payload: JSONObject get() = decryptJson(encryptedPayload)

    val greenInstructions: String get() = payload.optString("greenInstructions")
    /**
     * A missing key yields "[]", so jsonToStringList sees a valid empty array.
     */
    val greenMedicationIdsJson: String get() = payload.optString("greenMedicationIdsJson", "[]")
    val yellowInstructions: String get() = payload.optString("yellowInstructions")
    val yellowMedicationIdsJson: String get() = payload.optString("yellowMedicationIdsJson", "[]")
    val redInstructions: String get() = payload.optString("redInstructions")
    val redMedicationIdsJson: String get() = payload.optString("redMedicationIdsJson", "[]")
    val useCustomZoneLimits: Boolean get() = payload.optBoolean("useCustomZoneLimits", false)
    val customGreenMin: Int? get() = payload.optionalInt("customGreenMin")
    val customYellowMin: Int? get() = payload.optionalInt("customYellowMin")
    /**
     * An absent timestamp reads as 0.
     */
    val updatedAt: Long get() = payload.optLong("updatedAt", 0L)
}
