/*
 * Defines the profiles table row: an id plus one encryptedPayload string that holds the profile
 * fields as JSON passed through encryptJson. The second constructor builds that JSON from separate
 * fields, and the read-only properties decode it again through decryptJson.
 */
package com.ixrivik.appflometro

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey
    val id: String,
    val encryptedPayload: String,
) {
    @Throws(JSONException::class)
    constructor(
        id: String,
        name: String,
        birthDate: String,
        sex: String,
        heightCm: String,
        weightKg: String,
        diagnosis: String,
        personalBest: String,
    ) : this(
        id = id,
        encryptedPayload = JSONObject().apply {
            put("name", name)
            put("birthDate", birthDate)
            put("sex", sex)
            put("heightCm", heightCm)
            put("weightKg", weightKg)
            put("diagnosis", diagnosis)
            put("personalBest", personalBest)
        }.let(::encryptJson),
    )

    /**
     * A getter with no cached value, so every property read below calls decryptJson again; reading
     * all seven fields decodes the payload seven times.
     */
    private val payload: JSONObject get() = decryptJson(encryptedPayload)

    /**
     * optString returns an empty string when the key is missing, so a payload without a name
     * yields "" rather than failing.
     */
    val name: String get() = payload.optString("name")
    val birthDate: String get() = payload.optString("birthDate")
    val sex: String get() = payload.optString("sex")
    val heightCm: String get() = payload.optString("heightCm")
    val weightKg: String get() = payload.optString("weightKg")
    val diagnosis: String get() = payload.optString("diagnosis")
    val personalBest: String get() = payload.optString("personalBest")
}
