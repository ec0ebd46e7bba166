package com.ixrivik.appflometro

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the payloads stored in the database with AES/GCM. The 256-bit key is made on first use
 * and kept in the app's private preferences, because the host has no AndroidKeyStore. Losing those
 * preferences makes every stored payload unreadable.
 */
object InternalDataCrypto {
    private const val PREFS_NAME = "peakflometro_internal_crypto"
    private const val KEY_DATA_KEY = "data_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    @Volatile
    private var appContext: Context? = null

    // Loaded once from preferences, then reused for every call.
    @Volatile
    private var cachedKey: SecretKey? = null

    /**
     * Must run before the first encrypt or decrypt. LegacyDataMigrator.ensureMigrated calls it, and
     * every storage path starts with that call.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns Base64 (NO_WRAP) of a fresh random 12-byte IV followed by the ciphertext and its tag.
     */
    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Throws if the text was not made by encrypt with the same key, or was altered.
     */
    fun decrypt(encrypted: String): String {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private fun key(): SecretKey = cachedKey ?: synchronized(this) {
        cachedKey ?: loadOrCreateKey().also { cachedKey = it }
    }

    private fun loadOrCreateKey(): SecretKey {
        val context = checkNotNull(appContext) { "InternalDataCrypto.init(context) no se ha llamado." }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_DATA_KEY, null)?.let { stored ->
            return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // commit rather than apply: the key must be on disk before any row encrypted with it is.
        prefs.edit().putString(KEY_DATA_KEY, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
        return key
    }
}
