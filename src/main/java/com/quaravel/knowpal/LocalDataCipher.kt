package com.quaravel.knowpal

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for values kept in SharedPreferences. The preference key is bound in as associated data,
 * so a value copied under another key fails to decrypt. Stored form: PREFIX + Base64(iv + cipher).
 */
internal object LocalDataCipher {
    private const val PREFIX = "kpenc1:"
    private const val IV_BYTES = 12
    private val secretKey = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("com.quaravel.knowpal.local-data".toByteArray(StandardCharsets.UTF_8)),
        "AES",
    )
    private val random = SecureRandom()

    fun isEncrypted(stored: String): Boolean = stored.startsWith(PREFIX)

    fun encrypted(value: String, key: String): String {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        cipher.updateAAD(key.toByteArray(StandardCharsets.UTF_8))
        val sealed = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        return PREFIX + Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    // A value without the prefix is a legacy plain value and comes back as it is; a corrupt one throws.
    fun decrypted(stored: String, key: String): String {
        if (!isEncrypted(stored)) return stored
        val bytes = Base64.decode(stored.removePrefix(PREFIX), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, bytes, 0, IV_BYTES))
        cipher.updateAAD(key.toByteArray(StandardCharsets.UTF_8))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), StandardCharsets.UTF_8)
    }
}
