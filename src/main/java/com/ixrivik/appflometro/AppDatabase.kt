/*
 * Maps domain models to database entities and back, plus shared JSON and Cursor helpers. Enums are
 * stored by name and read back with a fallback default. String lists and rescue uses are stored as
 * JSON array text, and malformed text reads back as an empty list. The action plan's JSON goes
 * through encryptJson and decryptJson. Cursor helpers look columns up by name and throw when a
 * column is absent.
 */
package com.ixrivik.appflometro

import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject

fun UserProfile.toEntity() = ProfileEntity(id, name, birthDate, sex, heightCm, weightKg, diagnosis, personalBest)

fun ProfileEntity.toModel() = UserProfile(id, name, birthDate, sex, heightCm, weightKg, diagnosis, personalBest)

fun PeakMeasurement.toEntity() = MeasurementEntity(
    id, profileId, timestamp, attempt1, attempt2, attempt3, bestValue, personalBestAtMeasurement,
    percentage, zone.name, moment, bronchodilatorTiming,
    stringListToJson(symptoms), stringListToJson(medicationIds), rescueUsesToJson(rescueMedicationUses), medication, observations, symptomIntensity.name,
    dyspneaScore, customSymptoms, stringListToJson(triggers), customTrigger
)

/**
 * An unknown stored zone name, such as a renamed constant, reads back as NOT_AVAILABLE instead of
 * failing the whole row.
 */
fun MeasurementEntity.toModel() = PeakMeasurement(
    id, profileId, timestamp, attempt1, attempt2, attempt3, bestValue, personalBestAtMeasurement,
    percentage, enumOrDefault(zone, MeasurementZone.NOT_AVAILABLE), moment, bronchodilatorTiming,
    jsonToStringList(symptomsJson), jsonToStringList(medicationIdsJson), jsonToRescueUses(rescueMedicationUsesJson), medication, observations,
    enumOrDefault(symptomIntensity, SymptomIntensity.NONE), dyspneaScore, customSymptoms,
    jsonToStringList(triggersJson), customTrigger
)

fun MedicationEntry.toEntity() = MedicationEntity(id, profileId, name, activeIngredient, type.name, dosePresentation, usualQuantity, usualUnit.name, customUnit, usualFrequency.name, customSchedule)

fun MedicationEntity.toModel() = MedicationEntry(id, profileId, name, activeIngredient, enumOrDefault(type, MedicationType.MAINTENANCE), dosePresentation, usualQuantity, enumOrDefault(usualUnit, MedicationUnit.INHALATION), customUnit, enumOrDefault(usualFrequency, MedicationFrequency.EVERY_12_HOURS), customSchedule)

fun MedicationUseRecord.toEntity() = MedicationUseEntity(id, profileId, medicationId, timestamp, quantity, unit.name, customUnit, observations)

fun MedicationUseEntity.toModel() = MedicationUseRecord(id, profileId, medicationId, timestamp, quantity, enumOrDefault(unit, MedicationUnit.INHALATION), customUnit, observations)

fun ZoneActionPlan.toEntity() = ActionPlanEntity(
    profileId,
    greenInstructions,
    stringListToJson(greenMedicationIds),
    yellowInstructions,
    stringListToJson(yellowMedicationIds),
    redInstructions,
    stringListToJson(redMedicationIds),
    useCustomZoneLimits,
    customGreenMin,
    customYellowMin,
    updatedAt
)

fun ActionPlanEntity.toModel() = ZoneActionPlan(
    profileId,
    greenInstructions,
    jsonToStringList(greenMedicationIdsJson),
    yellowInstructions,
    jsonToStringList(yellowMedicationIdsJson),
    redInstructions,
    jsonToStringList(redMedicationIdsJson),
    useCustomZoneLimits,
    customGreenMin,
    customYellowMin,
    updatedAt
)

/**
 * For example, listOf("a", "b") becomes ["a","b"], and an empty list becomes [].
 */
fun stringListToJson(values: List<String>): String = JSONArray().apply { values.forEach { put(it) } }.toString()

/**
 * Any parse failure, including empty text, yields an empty list; non-string elements come back
 * through optString as their text form.
 */
fun jsonToStringList(text: String): List<String> = try {
    val json = JSONArray(text)
    buildList {
        for (index in 0 until json.length()) add(json.optString(index))
    }
} catch (_: Exception) {
    emptyList()
}

/**
 * Each use becomes an object with four keys, with the unit stored by its enum name.
 */
private fun rescueUsesToJson(values: List<RescueMedicationUse>): String = JSONArray().apply {
    values.forEach { use ->
        put(
            JSONObject().apply {
                put("medicationId", use.medicationId)
                put("quantity", use.quantity)
                put("unit", use.unit.name)
                put("customUnit", use.customUnit)
            }
        )
    }
}.toString()

private fun jsonToRescueUses(text: String): List<RescueMedicationUse> = try {
    val json = JSONArray(text)
    buildList {
        for (index in 0 until json.length()) {
            // Elements that are not JSON objects are skipped instead of aborting the list.
            val item = json.optJSONObject(index) ?: continue
            add(
                RescueMedicationUse(
                    medicationId = item.optString("medicationId"),
                    quantity = item.optString("quantity"),
                    unit = enumOrDefault(item.optString("unit"), MedicationUnit.INHALATION),
                    customUnit = item.optString("customUnit")
                )
            )
        }
    }
} catch (_: Exception) {
    emptyList()
}

/**
 * enumValueOf needs an exact, case-sensitive name match, so "maintenance" falls back to the
 * default just as an unknown name does.
 */
private inline fun <reified T : Enum<T>> enumOrDefault(raw: String, default: T): T = try {
    enumValueOf<T>(raw)
} catch (_: Exception) {
    default
}

internal fun encryptJson(json: JSONObject): String = InternalDataCrypto.encrypt(json.toString())

/**
 * If the decrypted text is not a JSON object, the JSONObject constructor throws JSONException,
 * which is not caught here.
 */
internal fun decryptJson(encrypted: String): JSONObject = JSONObject(InternalDataCrypto.decrypt(encrypted))

internal fun JSONObject.putNullable(key: String, value: Int?) {
    if (value == null) put(key, JSONObject.NULL) else put(key, value)
}

/**
 * Treats an absent key and a JSON null alike as null, so a stored 0 stays distinct from "not set".
 */
internal fun JSONObject.optionalInt(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

/**
 * getColumnIndex returns -1 for an unknown column, which require turns into an
 * IllegalArgumentException naming the column.
 */
private fun Cursor.columnIndex(name: String): Int = getColumnIndex(name).also { index ->
    require(index >= 0) { "No existe la columna $name" }
}

/**
 * A SQL NULL text value reads as an empty string.
 */
internal fun Cursor.string(name: String): String = getString(columnIndex(name)).orEmpty()

internal fun Cursor.int(name: String): Int = getInt(columnIndex(name))

internal fun Cursor.long(name: String): Long = getLong(columnIndex(name))

/**
 * Checks isNull first, so a NULL column gives null instead of whatever getInt returns for it.
 */
internal fun Cursor.nullableInt(name: String): Int? {
    val index = columnIndex(name)
    return if (isNull(index)) null else getInt(index)
}
