/*
 * Holds one medication use in storage form. The ids and timestamp stay as plain fields, while the
 * quantity, unit, custom unit and observations are packed into one JSON object that is passed
 * through encryptJson. The secondary constructor builds that payload. Each read-only property
 * rebuilds it through decryptJson and reads a single key.
 */
package com.ixrivik.appflometro

import org.json.JSONObject

data class MedicationUseEntity(
    val id: String,
    val profileId: String,
    val medicationId: String,
    val timestamp: Long,
    val encryptedPayload: String
) {
    constructor(
        id: String,
        profileId: String,
        medicationId: String,
        timestamp: Long,
        quantity: String,
        unit: String,
        customUnit: String,
        observations: String
    ) : this(
        id = id,
        profileId = profileId,
        medicationId = medicationId,
        timestamp = timestamp,
        encryptedPayload = encryptJson(
            JSONObject().apply {
                // These keys must match the names the getters read; optString returns an empty
                // string for a key that is absent.
                put("quantity", quantity)
                put("unit", unit)
                put("customUnit", customUnit)
                put("observations", observations)
            }
        )
    )

    // Decrypted on every access; the fields below are read from it.
    private val payload: JSONObject
        get() = decryptJson(encryptedPayload)

    val quantity: String
        get() = payload.optString("quantity")

    val unit: String
        get() = payload.optString("unit")

    val customUnit: String
        get() = payload.optString("customUnit")

    val observations: String
        get() = payload.optString("observations")
}
