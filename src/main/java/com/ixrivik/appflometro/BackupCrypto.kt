package com.ixrivik.appflometro

import android.util.Base64
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password-based encryption of backup files. The key comes from PBKDF2 with a random salt, the
 * data is sealed with AES/GCM under a random IV, and both are kept in a JSON container whose
 * "format" field tells it apart from a plain-JSON backup.
 */
object BackupCrypto {
    private const val FORMAT = "appflometro-encrypted-backup"
    private const val ITERATIONS = 100_000

    fun encrypt(json: String, password: CharArray): String {
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(128, iv))
        return JSONObject().apply {
            put("format", FORMAT)
            put("iterations", ITERATIONS)
            put("salt", encode(salt))
            put("iv", encode(iv))
            put("data", encode(cipher.doFinal(json.toByteArray(Charsets.UTF_8))))
        }.toString()
    }

    /**
     * A wrong password fails the GCM tag check, which is reported as the message the data screen
     * shows.
     */
    fun decrypt(text: String, password: CharArray): String {
        val container = JSONObject(text)
        val salt = decode(container.getString("salt"))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            deriveKey(password, salt, container.optInt("iterations", ITERATIONS)),
            GCMParameterSpec(128, decode(container.getString("iv")))
        )
        return try {
            String(cipher.doFinal(decode(container.getString("data"))), Charsets.UTF_8)
        } catch (_: AEADBadTagException) {
            throw IllegalArgumentException("Contraseña incorrecta o copia dañada.")
        }
    }

    /** Any text that is not a JSON object with the container's format field is not encrypted. */
    fun isEncryptedContainer(text: String): Boolean = try {
        JSONObject(text).optString("format") == FORMAT
    } catch (_: Exception) {
        false
    }

    private fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int = ITERATIONS): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        try {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(key, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}
