/*
 * Encrypts and decrypts strings with one AES key kept in the Android Keystore under a fixed alias.
 * key() returns that key, creating it on first use, and is fetched on every call. Output is Base64
 * of the IV followed by the ciphertext and GCM tag. After deleteKey, key() creates a new key, and
 * older blobs no longer decrypt.
 */
package app.solrilin.ir

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.text.Charsets

/**
 * AES-256-GCM, key held in the Android Keystore.
 */
object SecretBox {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "radif_offline_sync_key"

    private fun key(): SecretKey {
        // load(null) must run before the Android Keystore can be queried.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                ALIAS,
                // Encrypt/decrypt only.
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    /** Returns base64(iv || ciphertext). */
    fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a fresh random one on each call; it is read
        // back from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(cipher.iv + ciphertext, Base64.NO_WRAP)
    }

    fun decrypt(encoded: String): String? = try {
        val raw = Base64.decode(encoded, Base64.NO_WRAP)
        // Inputs shorter than 13 bytes return null before any cipher work.
        if (raw.size < 13) {
            null
        } else {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val key = key()
            val iv = raw.copyOfRange(0, 12)
            // Relies on the layout produced by encrypt: the first 12 bytes are the IV and the tag
            // is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            val body = raw.copyOfRange(12, raw.size)
            String(cipher.doFinal(body), Charsets.UTF_8)
        }
    } catch (e: Exception) {
        // Bad Base64, a missing key or a failed GCM tag check all end here as null.
        null
    }

    /** Removing the key makes every stored token undecryptable. */
    fun deleteKey() {
        // Any failure while loading the keystore or deleting the entry is swallowed.
        runCatching {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
                deleteEntry(ALIAS)
            }
        }
    }
}
