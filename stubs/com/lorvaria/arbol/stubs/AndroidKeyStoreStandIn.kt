// Stand-in for the device's Android Keystore, for Robolectric runs (Robolectric has no
// "AndroidKeyStore" JCA provider). It generates real keys with the JDK and keeps them in memory
// for the life of the process; stored keys are ordinary JCA keys, so the JDK's Cipher AES/GCM,
// Signature SHA256withECDSA and KeyAgreement ECDH work with them. Tests and the start command
// call AndroidKeyStoreStandIn.install().
package com.lorvaria.arbol.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Stored(val key: Key, val certificate: Certificate?, val created: Date = Date())

    /**
     * Keys live only in this map for the life of the process, while the device keystore keeps them
     * across restarts.
     */
    private val entries = ConcurrentHashMap<String, Stored>()

    /**
     * Registers the provider once. A provider of the same name from another class loader (another
     * Robolectric sandbox) is replaced, since it knows another KeyGenParameterSpec class.
     */
    @Synchronized
    fun install() {
        val current = Security.getProvider(NAME)
        if (current is StandInProvider) return
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    @Suppress("DEPRECATION")
    private class StandInProvider : Provider(NAME, 1.0, "Stand-in for the Android Keystore") {
        init {
            putService(StandInService(this, "KeyStore", NAME) { StandInKeyStore() })
            putService(StandInService(this, "KeyGenerator", "AES") { StandInAesGenerator() })
            putService(StandInService(this, "KeyPairGenerator", "EC") { StandInEcGenerator() })
        }
    }

    private class StandInService(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Provider.Service(provider, type, algorithm, AndroidKeyStoreStandIn::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** Holds only the public key, as the keystore's self-signed certificate would. */
    private class StandInCertificate(private val key: PublicKey) : Certificate("StandIn") {
        /**
         * Gives the public key's own encoding, whereas the device keystore's certificate encodes
         * as a full X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("Certificado de prueba")
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("Certificado de prueba")
        override fun toString() = "StandInCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private class StandInKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        /**
         * Importing keys is refused here, while the device keystore accepts keys imported through
         * setEntry with KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Las claves se crean con KeyGenerator o KeyPairGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Las claves se crean con KeyGenerator o KeyPairGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Las claves se crean con KeyGenerator o KeyPairGenerator")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key

        // The device keystore gives entries without a password; the JDK default asks for one.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val stored = entries[alias] ?: return null
            return when (val key = stored.key) {
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, arrayOf(stored.certificate!!))
                else -> null
            }
        }
    }

    private fun specOf(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("Se necesita KeyGenParameterSpec")

    private class StandInAesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("Se necesita KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidParameterException("Se necesita KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias, key size and curve of the spec are read later; purposes, block
            // modes, paddings and authentication rules are ignored, so uses the device keystore
            // would refuse succeed here.
            spec = specOf(params)
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Se necesita KeyGenParameterSpec")
            // The device keystore makes 128-bit AES keys when no size is given.
            val bits = spec.keySize.takeIf { it > 0 } ?: 128
            // The key is a SecretKeySpec whose bytes getEncoded returns, while device keystore
            // keys give no key material.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[spec.keystoreAlias] = Stored(key, null)
            return key
        }
    }

    private class StandInEcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidParameterException("Se necesita KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
            if (random != null) this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Se necesita KeyGenParameterSpec")
            // The curve is P-256 unless the spec names another one.
            val curve = spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")
            val pair = KeyPairGenerator.getInstance("EC").run {
                initialize(curve, random)
                generateKeyPair()
            }
            entries[spec.keystoreAlias] = Stored(pair.private, StandInCertificate(pair.public))
            return pair
        }
    }
}
