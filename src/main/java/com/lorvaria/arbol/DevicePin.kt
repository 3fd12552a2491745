/*
 * Stores a numeric unlock PIN as a salted hash in private shared preferences and checks entries
 * against it. configure must run once before verify can succeed, and a second configure fails
 * instead of overwriting. The failure counter and the next allowed time live only in this object's
 * fields, so throttling applies to calls on the same instance.
 */
package com.lorvaria.arbol

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PIN local de desbloqueo.
 *
 * El hash es PBKDF2-HMAC-SHA256 con 150 000 iteraciones y sal aleatoria de 16 bytes.
 * Los intentos fallidos aplican un retardo creciente.
 */
internal class DevicePin(context: Context) {
    private val prefs = context.getSharedPreferences("device_pin", Context.MODE_PRIVATE)
    private var failed = 0
    private var nextTry = 0L

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 150_000, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).encoded
        spec.clearPassword()
        return bytes
    }

    fun isSet() = prefs.contains("hash")

    /** Crea un PIN nuevo; fallo explícito si ya existe. */
    fun configure(pin: String) {
        // The PIN needs at least four characters, all digits, or an IllegalArgumentException is
        // thrown. An existing PIN gives an IllegalStateException instead.
        require(pin.length >= 4 && pin.all(Char::isDigit))
        check(!isSet()) { "El PIN ya existe" }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoder = Base64.getEncoder()
        prefs.edit()
            .putString("salt", encoder.encodeToString(salt))
            .putString("hash", encoder.encodeToString(hash(pin, salt)))
            .commit()
    }

    /** True si el PIN coincide; aplica retardo creciente tras fallos. */
    fun verify(pin: String): Boolean {
        if (!isSet()) return false
        // During a delay the attempt is refused without hashing and without counting as a failure.
        if (SystemClock.elapsedRealtime() < nextTry) return false
        val decoder = Base64.getDecoder()
        val saved = decoder.decode(prefs.getString("hash", "")!!)
        val salt = decoder.decode(prefs.getString("salt", "")!!)
        return MessageDigest.isEqual(saved, hash(pin, salt))
            .also { ok ->
                if (ok) { failed = 0; nextTry = 0 }
                else {
                    failed++
                    val delay = when {
                        failed >= 8 -> 60_000L
                        failed >= 5 -> 20_000L
                        failed >= 3 -> 5_000L
                        else -> 0L
                    }
                    nextTry = SystemClock.elapsedRealtime() + delay
                }
            }
    }
}
