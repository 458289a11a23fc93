/*
 * Stands in for the device's Android keystore under Robolectric, where the real "AndroidKeyStore"
 * provider exists only on a phone. install registers a plain JCA provider of that name with a
 * KeyStore that serves keys by alias and an AES KeyGenerator that takes a KeyGenParameterSpec.
 * Keys are ordinary SecretKeySpec values kept in one static map, so they outlive KeyStore
 * instances within the JVM and work with the JDK's own AES/GCM cipher. User-authentication and
 * other spec options are not enforced.
 */
package com.lorlatro.healthbridge.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Robolectric stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", StubKeyStore::class.java.name)
        put("KeyGenerator.AES", StubAesKeyGenerator::class.java.name)
    }

    companion object {
        /** Alias → key, shared by every KeyStore instance in this JVM. */
        internal val keys = ConcurrentHashMap<String, SecretKey>()

        /**
         * Adds the provider unless this class's provider is already there; one left by another
         * class loader (another Robolectric sandbox) is replaced.
         */
        @JvmStatic
        fun install() {
            val present = Security.getProvider("AndroidKeyStore")
            if (present is AndroidKeyStoreStub) return
            if (present != null) Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}

class StubKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStub.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null

    // The device keystore imports secret keys with any protection (KeyProtection), so this does too.
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
        keys[alias] = key as SecretKey
    }

    override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
        keys[alias] = (entry as KeyStore.SecretKeyEntry).secretKey
    }

    // The device keystore returns its entries without a password.
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("Encoded keys are not supported")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificates are not supported")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("The keystore is not stored")
}

class StubAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
        random?.let { this.random = it }
    }

    // As on a device, a key needs an alias, so a spec is required.
    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialized" }
        // An unset size reads as -1; the device then uses 256 bits.
        val bits = if (spec.keySize > 0) spec.keySize else 256
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreStub.keys[spec.keystoreAlias] = key
        return key
    }
}
