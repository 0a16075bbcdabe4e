package com.github.prirara.util

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC with a random IV written before the cipher text, the whole Base64-encoded. The key is
 * a fixed 16-character constant.
 */
object AesTools {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    private val key = SecretKeySpec("MagicVpnPlusKey1".toByteArray(), "AES")

    fun encrypt(text: String?): String? {
        if (text == null) return null
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Returns null for null input or anything that was not encrypted with this key.
     */
    fun decrypt(text: String?): String? = runCatching {
        val data = Base64.decode(text, Base64.DEFAULT)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data, 0, 16))
        String(cipher.doFinal(data, 16, data.size - 16))
    }.getOrNull()
}
