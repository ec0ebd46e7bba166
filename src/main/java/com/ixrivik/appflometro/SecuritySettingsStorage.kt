package com.ixrivik.appflometro

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Keeps the PIN lock settings in the app's private preferences, outside the database, so backups
 * never carry them. Only a salted hash of the PIN is stored.
 */
object SecuritySettingsStorage {
    private const val PREFS_NAME = "peakflometro_security"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_BIOMETRIC = "biometric_enabled"

    fun load(context: Context): SecuritySettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return SecuritySettings(
            pinHash = prefs.getString(KEY_PIN_HASH, "").orEmpty(),
            biometricEnabled = prefs.getBoolean(KEY_BIOMETRIC, false)
        )
    }

    fun save(context: Context, settings: SecuritySettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PIN_HASH, settings.pinHash)
            .putBoolean(KEY_BIOMETRIC, settings.biometricEnabled)
            .apply()
    }

    /** Returns "salt:hash", both Base64, with a new random salt on every call. */
    fun createPinHash(pin: String): String {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        return "${encode(salt)}:${encode(hash(salt, pin))}"
    }

    /** False when no PIN is stored or the stored hash is malformed. */
    fun verifyPin(pin: String, settings: SecuritySettings): Boolean {
        val parts = settings.pinHash.split(":")
        if (parts.size != 2) return false
        val salt = Base64.decode(parts[0], Base64.NO_WRAP)
        return MessageDigest.isEqual(hash(salt, pin), Base64.decode(parts[1], Base64.NO_WRAP))
    }

    private fun hash(salt: ByteArray, pin: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run {
            update(salt)
            digest(pin.toByteArray(Charsets.UTF_8))
        }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
