/*
 * Keeps one local account in LocalBetaStore's JSON state under KEY. The account holds a PBKDF2
 * password verifier, an optional four-digit PIN verifier with a failure counter, an optional
 * biometric binding and registration metadata. register or registerRecovered must create the
 * account first, and the PIN, biometric and setup methods then change that object through update.
 * Each verifier gets a fresh salt when it is written, and matches reads the salt and iteration
 * count back from the stored object, so password and PIN checks share one path.
 */
package com.lorlatro.healthbridge

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

object BetaAccount {
    const val KEY = "local_beta_account_v1"
    /**
     * Saved with each verifier, so raising this value affects only verifiers written afterwards.
     */
    private const val ITERATIONS = 600_000
    /**
     * At five consecutive wrong PINs, access reports locked and verifyPin stops checking; a new
     * setPin or a correct password through verify clears the count.
     */
    private const val MAX_PIN_FAILURES = 5
    const val STORAGE_NOTICE = "Профиль и записи сохраняются на этом телефоне."

    data class Access(val pin: Boolean, val biometric: Boolean, val locked: Boolean, val offered: Boolean)

    fun access(context: Context): Access? {
        val account = LocalBetaStore.read(context).optJSONObject(KEY) ?: return null
        return Access(
            account.has("pin"),
            account.has("biometric"),
            account.optInt("pin_failures") >= MAX_PIN_FAILURES,
            account.optBoolean("quick_offered"),
        )
    }

    fun finishSetup(context: Context) {
        update(context) { it.put("quick_offered", true) }
    }

    fun setPin(context: Context, pin: CharArray?) {
        update(context) {
            if (pin == null) {
                it.remove("pin")
            } else {
                // Anything other than exactly four ASCII digits throws IllegalArgumentException
                // inside the edit.
                require(validPin(pin))
                val salt = ByteArray(16).also(SecureRandom()::nextBytes)
                it.put("pin", JSONObject()
                    .put("salt", encode(salt))
                    .put("iterations", ITERATIONS)
                    .put("verifier", encode(derive(pin, salt, ITERATIONS))))
            }
            // Setting or removing a PIN also lifts any lockout.
            it.remove("pin_failures")
        }
    }

    fun verifyPin(context: Context, pin: CharArray): Boolean {
        // A malformed PIN is refused without counting as a failure.
        if (!validPin(pin)) return false
        var accepted = false
        update(context) { account ->
            val failures = account.optInt("pin_failures")
            val verifier = account.optJSONObject("pin") ?: return@update
            // With no PIN set, or once locked, the account is left unchanged and false is
            // returned. Example: at four failures a wrong PIN stores five, and after that even the
            // right PIN gets false.
            if (failures >= MAX_PIN_FAILURES) return@update
            accepted = matches(verifier, pin)
            account.put("pin_failures", if (accepted) 0 else failures + 1)
        }
        return accepted
    }

    fun biometric(context: Context): JSONObject? =
        LocalBetaStore.read(context).getJSONObject(KEY).optJSONObject("biometric")

    fun setBiometric(context: Context, binding: JSONObject?) {
        update(context) {
            if (binding == null) it.remove("biometric") else it.put("biometric", binding)
        }
    }

    private fun validPin(pin: CharArray) = pin.size == 4 && pin.all { it in '0'..'9' }

    private fun update(context: Context, change: (JSONObject) -> Unit) {
        LocalBetaStore.edit(context) { change(it.getJSONObject(KEY)) }
    }

    fun exists(context: Context): Boolean =
        LocalBetaStore.read(context).has(KEY)

    fun register(context: Context, name: String, password: CharArray, allowStorage: Boolean) {
        require(allowStorage && name.isNotBlank() && name.length <= 40 && password.size in 8..128)
        // The verifier is derived before the store edit, and the checks inside the edit can still
        // reject it.
        val account = newAccount(password)
        LocalBetaStore.edit(context) { state ->
            check(!state.has(KEY)) { "На этом телефоне уже есть профиль." }
            check(!BetaMedicalRecovery.pending(context)) {
                "Продолжите восстановление из медицинской копии."
            }
            state.put(KEY, account).put("nickname", name.trim())
            BetaConsents.record(state, listOf(
                BetaConsents.document(context, "local_profile_notice")))
            // A beta id already in the state is kept; a random UUID is stored only when it is
            // missing or blank.
            if (state.optString("mobile_beta_id").isBlank()) {
                state.put("mobile_beta_id", UUID.randomUUID().toString())
            }
        }
    }

    private fun newAccount(password: CharArray): JSONObject {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return JSONObject()
            .put("salt", encode(salt))
            .put("iterations", ITERATIONS)
            .put("verifier", encode(derive(password, salt, ITERATIONS)))
            .put("registration", JSONObject()
                .put("at", Instant.now().toString())
                .put("storage_notice", STORAGE_NOTICE)
                .put("storage_version", 3)
                .put("local_notice_acknowledged", true))
    }

    internal fun registerRecovered(
        context: Context,
        name: String,
        password: CharArray,
        owner: String,
        publish: () -> Unit,
    ) {
        require(
            name.isNotBlank() && name.length <= 40 &&
                password.size in 8..128 && UUID.fromString(owner).toString() == owner,
        )
        val account = newAccount(password)
        account.getJSONObject("registration").put("recovered_from_medical_copy", true)
        LocalBetaStore.edit(context) { state ->
            check(state.length() == 0) { "На этом телефоне уже есть данные профиля" }
            // publish runs before any field is put, so if it throws, the account is not written
            // into the state.
            publish()
            state.put(KEY, account).put("nickname", name.trim()).put("mobile_beta_id", owner)
            BetaConsents.record(state, listOf(
                BetaConsents.document(context, "local_profile_notice")))
        }
    }

    fun verify(context: Context, password: CharArray): Boolean {
        val account = LocalBetaStore.read(context).optJSONObject(KEY) ?: return false
        val ok = matches(account, password)
        if (ok && account.optInt("pin_failures") != 0) update(context) { it.remove("pin_failures") }
        return ok
    }

    private fun matches(account: JSONObject, password: CharArray): Boolean {
        val salt = Base64.decode(account.getString("salt"), Base64.NO_WRAP)
        val expected = Base64.decode(account.getString("verifier"), Base64.NO_WRAP)
        // MessageDigest.isEqual compares in a time that does not depend on where the bytes differ.
        return MessageDigest.isEqual(expected, derive(password, salt, account.getInt("iterations")))
    }

    private fun derive(password: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the password even when derivation fails; the caller's
            // array is not touched.
            spec.clearPassword()
        }
    }

    /**
     * NO_WRAP keeps stored strings on one line and matches the flags that matches decodes with.
     */
    private fun encode(value: ByteArray) = Base64.encodeToString(value, Base64.NO_WRAP)
}
