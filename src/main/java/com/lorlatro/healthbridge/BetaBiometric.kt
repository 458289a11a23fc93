/*
 * Gates and runs a biometric-bound login with an AES-GCM key in the Android keystore. prepare
 * builds an Operation whose cipher the caller gets authorized through a biometric prompt, then
 * passes to finish. Enrolment calls prepare(null), and finish returns a binding holding the alias,
 * IV and encrypted marker. A later login passes that binding back, and finish succeeds only if the
 * stored proof decrypts to the marker.
 */
package com.lorlatro.healthbridge

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object BetaBiometric {
    /**
     * Every alias created, loaded or deleted must carry this prefix, so remove and prepare reject
     * keys outside this namespace.
     */
    private const val PREFIX = "homeos.beta.quick."
    private val marker = "Home OS local biometric login v1".toByteArray(Charsets.UTF_8)

    @Suppress("DEPRECATION")
    fun available(context: Context): Boolean = when {
        // API 30 and later ask about strong biometrics specifically, API 29 only has the
        // no-argument check, and older devices fall back to enrolled fingerprints.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> context.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> context.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        else -> context.getSystemService(FingerprintManager::class.java)
            ?.hasEnrolledFingerprints() == true
    }

    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun remove(alias: String) {
        require(alias.startsWith(PREFIX))
        store().deleteEntry(alias)
    }

    fun prepare(binding: JSONObject?): Operation {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        if (binding != null) {
            val alias = binding.getString("alias")
            require(alias.startsWith(PREFIX))
            // The cast fails if no key is stored under this alias.
            val key = store().getKey(alias, null) as SecretKey
            val iv = Base64.decode(binding.getString("iv"), Base64.NO_WRAP)
            // Decryption must reuse the enrolment IV and 128-bit tag length, or the GCM tag check
            // rejects the proof.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            return Operation(alias, cipher, binding)
        }
        val alias = PREFIX + UUID.randomUUID()
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A timeout of 0 requires a fresh strong-biometric authentication for each
                    // cipher operation.
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                    )
                }
            }
        return try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(spec.build()) }
                .generateKey()
                .also { cipher.init(Cipher.ENCRYPT_MODE, it) }
            Operation(alias, cipher, null)
        } catch (error: Exception) {
            // Drop a half-created key before rethrowing
            runCatching { remove(alias) }
            throw error
        }
    }

    // Enrolment returns an encrypted marker as proof; a later login must decrypt it back to the marker.
    fun finish(operation: Operation, authorized: Cipher): JSONObject? {
        // Only the exact cipher object prepared for this operation is accepted.
        require(authorized === operation.cipher)
        val binding = operation.binding
        if (binding == null) {
            return JSONObject()
                .put("alias", operation.alias)
                .put("iv", Base64.encodeToString(authorized.iv, Base64.NO_WRAP))
                .put("proof", Base64.encodeToString(authorized.doFinal(marker), Base64.NO_WRAP))
        }
        // A wrong key or altered proof makes doFinal throw, while a mismatched plaintext fails
        // this constant-time check.
        check(MessageDigest.isEqual(
            marker,
            authorized.doFinal(Base64.decode(binding.getString("proof"), Base64.NO_WRAP))
        ))
        return null
    }

    data class Operation(val alias: String, val cipher: Cipher, val binding: JSONObject?)
}
