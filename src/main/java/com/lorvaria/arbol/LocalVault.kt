package com.lorvaria.arbol

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.room.Room
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Each account has its own Room database and its own AES key in the Android Keystore. Encrypted
 * bytes are the 12-byte GCM IV followed by the ciphertext and its 16-byte tag, so bytes from
 * another account (another key) fail to decrypt instead of giving wrong data.
 */
object LocalVault {
    private const val KEYSTORE = "AndroidKeyStore"

    /**
     * The caller closes the returned database.
     */
    fun open(context: Context, accountId: String): FamilyDatabase =
        Room.databaseBuilder(context.applicationContext, FamilyDatabase::class.java, "family_$accountId.db").build()

    fun encryptForAccount(accountId: String, bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The keystore picks a fresh random IV for every encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key(accountId))
        return cipher.iv + cipher.doFinal(bytes)
    }

    /**
     * Throws when the bytes were not made by encryptForAccount with this account's key.
     */
    fun decryptForAccount(accountId: String, bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(accountId), GCMParameterSpec(128, bytes, 0, 12))
        return cipher.doFinal(bytes, 12, bytes.size - 12)
    }

    /**
     * Created on first use. Synchronized so two threads cannot create two keys under one alias.
     */
    @Synchronized
    private fun key(accountId: String): SecretKey {
        val alias = "arbol_vault_$accountId"
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as SecretKey?)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}
