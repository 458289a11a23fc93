/*
 * Fingerprint: enrol from the methods page, sign in with it, remove it; and the rules of the
 * split flow (BetaEntranceBiometric*.kt on BetaBiometric and BetaAccount): an unrecognised finger
 * keeps the attempt going, the prompt's Cancel ends it quietly, a tampered proof is refused.
 * The sensor is the FingerprintSensorStub shadow; the tests touch it as the user's finger would.
 */
package com.lorlatro.healthbridge

import android.util.Base64
import android.widget.CheckBox
import android.widget.TextView
import com.lorlatro.healthbridge.EntrancePage.click
import com.lorlatro.healthbridge.EntrancePage.see
import com.lorlatro.healthbridge.EntrancePage.type
import com.lorlatro.healthbridge.TestHost.root
import com.lorlatro.healthbridge.stubs.AndroidKeyStoreStub
import com.lorlatro.healthbridge.stubs.FingerprintSensorStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FingerprintSensorStub::class])
class EntranceFingerprintTest {
    private val app get() = TestHost.app

    @Before fun aPhoneWithAFingerAndAProfile() {
        PhoneSession.lock()
        AndroidKeyStoreStub.install()
        FingerprintSensorStub.enrol(app)
        BetaAccount.register(app, "Аня", "correct horse".toCharArray(), true)
        BetaAccount.finishSetup(app)
    }

    @Test
    fun enrolSignInWithAndRemoveTheFingerprint() {
        val home = setUpQuickSignIn()
        home.click("Подключить отпечаток")
        TestHost.until { FingerprintSensorStub.showing }
        FingerprintSensorStub.touch()
        home.see("✓ Вход по отпечатку подключён")
        val alias = BetaAccount.biometric(app)!!.getString("alias")
        assertTrue(AndroidKeyStoreStub.keys.containsKey(alias))
        home.click("Продолжить")
        TestHost.until { home.screen != null }

        PhoneSession.lock()
        val again = TestHost.launch().get()
        again.click("Войти по отпечатку")
        TestHost.until { FingerprintSensorStub.showing }
        // An unrecognised finger does not end the attempt: the next touch still opens the home.
        FingerprintSensorStub.reject()
        TestHost.until { true }
        FingerprintSensorStub.touch()
        TestHost.until { again.screen != null }
        assertEquals("beta", PhoneSession.current(app))

        PhoneSession.lock()
        val third = setUpQuickSignIn()
        third.click("Отключить отпечаток")
        third.see("Подключить отпечаток")
        assertNull(BetaAccount.biometric(app))
        assertFalse(AndroidKeyStoreStub.keys.containsKey(alias))
    }

    @Test
    fun onlyTheEnrolledFingerAndProofOpenTheProfile() {
        val binding = BetaBiometric.prepare(null).let { BetaBiometric.finish(it, it.cipher)!! }
        val proof = Base64.decode(binding.getString("proof"), Base64.NO_WRAP)
        proof[0] = (proof[0].toInt() xor 1).toByte()
        BetaAccount.setBiometric(app, binding.put("proof", Base64.encodeToString(proof, Base64.NO_WRAP)))
        val home = TestHost.launch().get()
        home.click("Войти по отпечатку")
        TestHost.until { FingerprintSensorStub.showing }
        FingerprintSensorStub.pressCancel()
        TestHost.until { true }
        assertNull(ShadowDialog.getLatestDialog())
        // The attempt ended quietly and the button works again; the altered proof is refused.
        home.click("Войти по отпечатку")
        TestHost.until { FingerprintSensorStub.showing }
        FingerprintSensorStub.touch()
        TestHost.until { ShadowDialog.getLatestDialog() != null }
        assertEquals(
            "Отпечаток недоступен. Войдите по паролю, чтобы заново настроить быстрый вход.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        assertNull(PhoneSession.current(app))
        assertNull(home.screen)
    }

    /** Signs in with the password, asking for quick sign-in setup, up to the methods page. */
    private fun setUpQuickSignIn(): MobileHomeActivity {
        val home = TestHost.launch().get()
        home.click("Войти по паролю".takeIf { BetaAccount.access(app)!!.biometric } ?: "Войти")
        home.see("С возвращением")
        TestHost.views(home.root).filterIsInstance<CheckBox>().single().performClick()
        home.type("correct horse")
        home.click("Войти")
        home.see("Быстрый вход")
        return home
    }
}
