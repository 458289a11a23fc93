/*
 * Create the local profile, password sign-in, PIN set/change/sign-in and the five-failure lock,
 * entry language, security re-entry from the page; plus the registration and PIN
 * validation rules. Each derive of a password or PIN costs about a second, so accounts that a job
 * only needs to exist are made directly through BetaAccount.
 */
package com.lorlatro.healthbridge

import android.widget.CheckBox
import android.widget.EditText
import com.lorlatro.healthbridge.EntrancePage.buttons
import com.lorlatro.healthbridge.EntrancePage.click
import com.lorlatro.healthbridge.EntrancePage.see
import com.lorlatro.healthbridge.EntrancePage.type
import com.lorlatro.healthbridge.TestHost.root
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test drives a launched MobileHomeActivity with the EntrancePage helpers, then checks the
 * outcome in PhoneSession, BetaAccount, LocalBetaStore or EntryLanguage rather than only on
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
class EntranceTest {
    /**
     * This is a getter, so each use reads TestHost.app at that moment, inside the running test,
     * instead of capturing it when the test instance is built.
     */
    private val app get() = TestHost.app

    /**
     * Runs before every test so the session starts signed out. Launching therefore shows the
     * entrance and not the home page; the assertions on PhoneSession.current being null rely on
     * this.
     */
    @Before fun locked() = PhoneSession.lock()

    @Test
    fun createTheLocalProfileOpensTheHome() {
        val home = TestHost.launch().get()
        home.click("Создать профиль")
        home.see("Создание профиля")
        // type fills the fields in on-screen order: name, then the password, then its repeat.
        home.type("Аня", "correct horse", "correct horse")
        home.click("Далее")
        home.see("Профиль хранится на этом телефоне")
        home.click("Создать профиль")
        home.see("Быстрый вход")
        home.click("Продолжить")
        // home.screen becomes non-null only once the home page has opened (it is the WebView the
        // bridge tests use), so this waits for the end of the flow.
        TestHost.until { home.screen != null }
        // The session is held under the "beta" profile, and the nickname went into LocalBetaStore
        // as typed.
        assertEquals("beta", PhoneSession.current(app))
        assertEquals("Аня", LocalBetaStore.read(app).getString("nickname"))
    }

    @Test
    fun registrationAndPinAreCheckedBeforeAnythingIsSaved() {
        val home = TestHost.launch().get()
        home.click("Создать профиль")
        home.see("Создание профиля")
        // Destructuring takes the first three fields in view order: name, password, repeat.
        val (name, first, second) = TestHost.fields(home.root)
        // The name field caps input at 40 characters: 41 "x" leave 40.
        name.setText("x".repeat(41))
        assertEquals(40, name.length())
        // Blank name first, whatever the passwords; then length (7 is short); then the repeat.
        name.setText("  "); first.setText("short"); home.click("Далее")
        assertEquals("Введите имя или псевдоним", name.error?.toString())
        // Seven digits are one short of the 8-character minimum, so the length error lands on the
        // first password field even though both fields match.
        name.setText("Аня"); first.setText("1234567"); second.setText("1234567"); home.click("Далее")
        assertEquals("Нужно хотя бы 8 символов", first.error?.toString())
        first.setText("12345678"); second.setText("12345679"); home.click("Далее")
        assertEquals("Пароли различаются", second.error?.toString())
        // None of the three refusals created an account; saving happens only after a fully valid
        // form.
        assertFalse(BetaAccount.exists(app))
        second.setText("12345678"); home.click("Далее")
        home.click("Создать профиль")
        home.see("Быстрый вход")
        home.click("Создать PIN-код")
        home.see("Создание PIN-кода")
        val (pin, repeat) = TestHost.fields(home.root)
        // A 3-digit PIN and a 4-character PIN with a letter get the same error, even with a
        // matching repeat.
        for (bad in listOf("123", "12a4")) {
            pin.setText(bad); repeat.setText(bad); home.click("Сохранить PIN-код")
            assertEquals("Введите четыре цифры", pin.error?.toString())
        }
        // A well-formed PIN with a different repeat puts the error on the repeat field instead.
        pin.setText("1234"); repeat.setText("4321"); home.click("Сохранить PIN-код")
        assertEquals("PIN-коды различаются", repeat.error?.toString())
        // access() is non-null because the profile now exists, but its pin flag stays false: no
        // refused PIN was stored.
        assertFalse(BetaAccount.access(app)!!.pin)
    }

    @Test
    fun signInWithThePasswordAfterAWrongOne() {
        // Makes the account directly, so the entrance offers "Войти" without going through
        // creation.
        returning()
        val home = TestHost.launch().get()
        home.click("Войти")
        home.see("С возвращением")
        // single() also asserts that the sign-in page has exactly one field.
        val field = TestHost.fields(home.root).single()
        field.setText("wrong horse")
        home.click("Войти")
        // The result arrives after the password check, so the test waits for the error instead of
        // reading it at once.
        TestHost.until { field.error?.toString() == "Неверный пароль" }
        // A failed attempt leaves no session.
        assertNull(PhoneSession.current(app))
        field.setText("correct horse")
        home.click("Войти")
        TestHost.until { home.screen != null }
        assertEquals("beta", PhoneSession.current(app))
    }

    @Test
    fun setAndChangeThePinThenSignInWithIt() {
        returning()
        val home = TestHost.launch().get()
        home.click("Войти")
        home.see("С возвращением")
        // Ticking the opt-in box before the password makes sign-in go to the quick sign-in page
        // instead of straight home.
        TestHost.views(home.root).filterIsInstance<CheckBox>().single { it.text == "Настроить быстрый вход" }.performClick()
        home.type("correct horse")
        home.click("Войти")
        home.see("Быстрый вход")
        home.click("Создать PIN-код")
        home.type("1111", "1111")
        home.click("Сохранить PIN-код")
        home.see("✓ PIN-код подключён")
        // Changing reuses the creation page; the later sign-in with "2468" shows the second PIN is
        // the one kept.
        home.click("Изменить PIN-код")
        home.see("Создание PIN-кода")
        home.type("2468", "2468")
        home.click("Сохранить PIN-код")
        home.see("✓ PIN-код подключён")
        home.click("Продолжить")
        TestHost.until { home.screen != null }

        // Locks and launches a fresh activity, so the entrance now offers PIN sign-in for the same
        // account.
        PhoneSession.lock()
        val again = TestHost.launch().get()
        again.click("Войти по PIN-коду")
        again.see("Вход по PIN-коду")
        again.type("2468")
        again.click("Войти")
        TestHost.until { again.screen != null }
        assertEquals("beta", PhoneSession.current(app))
    }

    @Test
    fun fiveWrongPinsLeaveOnlyThePassword() {
        returning(pin = "2468")
        val home = TestHost.launch().get()
        home.click("Войти по PIN-коду")
        // n runs from 0 to 4, one iteration per wrong PIN.
        repeat(5) { n ->
            home.see("Вход по PIN-коду")
            val pin = TestHost.fields(home.root).single()
            pin.setText("1357")
            // Clears the previous error so the wait below can only be satisfied by the new
            // attempt's error.
            pin.error = null
            home.click("Войти")
            // The fifth failure shows no field error; it replaces the page with the lock message
            // checked next.
            if (n < 4) TestHost.until { pin.error?.toString() == "Неверный PIN-код" }
        }
        home.see("После пяти неверных PIN-кодов нужен пароль.")
        // buttons() leaves out the language toggle and hidden buttons, so this asserts the
        // password button is the only way left.
        assertEquals(listOf("Войти по паролю"), home.buttons())
        // Locked, even the right PIN is refused, without being checked, until the password is given.
        assertFalse(BetaAccount.verifyPin(app, "2468".toCharArray()))
        // The correct password succeeds while locked, and the lock flag is cleared afterwards.
        assertTrue(BetaAccount.verify(app, "correct horse".toCharArray()))
        assertFalse(BetaAccount.access(app)!!.locked)
    }

    @Test
    fun theEntryLanguageSwitchesBetweenRussianAndEnglish() {
        val home = TestHost.launch().get()
        home.see("Создать профиль")
        // The toggle is found by its tag, not by its text, because its label changes with the
        // language.
        val toggle = TestHost.views(home.root).single { it.tag == "entry-language" }
        toggle.performClick()
        // The choice is stored, so EntryLanguage.current reports it right after the tap.
        assertEquals("en", EntryLanguage.current(app))
        home.see("Welcome\nhome.")
        home.click("Create profile")
        home.see("Create a profile")
        // "Next" with every field empty gives the English blank-name error on the first field.
        home.click("Next")
        assertEquals("Enter a name or nickname", TestHost.fields(home.root).first().error?.toString())
        // The eye button's spoken label follows the language after a tap too.
        val eye = TestHost.views(home.root).first { it.contentDescription == "Show password" }
        eye.performClick()
        assertEquals("Hide password", eye.contentDescription)
        // Toggling back re-renders the page already open, the profile form, in Russian, rather
        // than returning to the start page.
        toggle.performClick()
        assertEquals("ru", EntryLanguage.current(app))
        home.see("Создание профиля")
        assertTrue("Далее" in home.buttons())
    }

    @Test
    fun securityFromThePageLocksAndAsksForThePasswordWithSetup() {
        val home = TestHost.home()
        // Marks setup as finished, so the forced setup seen below comes from the security request,
        // not from an unfinished account.
        BetaAccount.finishSetup(app)
        // home.screen is the WebView; its registered "HomePhone" object is fetched through the
        // Robolectric shadow and posted to as page script would, with request id 1.
        val web = checkNotNull(home.screen)
        (shadowOf(web).getJavascriptInterface("HomePhone") as PhoneJsBridge)
            .post(1, "open", JSONObject().put("page", "security").toString())
        // Opening security signs out: the session is cleared and the WebView is dropped, leaving
        // the password page.
        home.see("С возвращением")
        assertNull(PhoneSession.current(app))
        assertNull(home.screen)
        // Setup is forced: no opt-in box, and the password leads to the methods page.
        assertTrue(TestHost.views(home.root).none { it is CheckBox })
        home.type("correct horse")
        home.click("Войти")
        home.see("Быстрый вход")
        assertTrue("Создать PIN-код" in home.buttons())
    }

    /** A profile made and set up earlier (setup offered), optionally with a PIN. */
    private fun returning(pin: String? = null) {
        // AndroidKeyStoreStub.install runs before register, the first call here that derives and
        // saves anything.
        com.lorlatro.healthbridge.stubs.AndroidKeyStoreStub.install()
        BetaAccount.register(app, "Аня", "correct horse".toCharArray(), true)
        BetaAccount.finishSetup(app)
        // The PIN is set through BetaAccount directly, skipping the PIN screens.
        if (pin != null) BetaAccount.setPin(app, pin.toCharArray())
    }
}

/** Taps, typing and reading on the entrance, as a user does. */
internal object EntrancePage {
    /** Waits until [label] is on the screen. */
    fun MobileHomeActivity.see(label: String) = TestHost.until { label in TestHost.texts(root) }

    /** Waits for the button labelled [label] and taps it. */
    fun MobileHomeActivity.click(label: String) {
        // Waiting for the label first means a button that is still being built does not make the
        // lookup fail.
        see(label)
        TestHost.button(root, label).performClick()
        // An always-true condition still makes one pass through TestHost.until after the tap.
        TestHost.until { true }
    }

    /** Types [values] into the page's fields in order. */
    fun MobileHomeActivity.type(vararg values: String) =
        TestHost.fields(root).zip(values).forEach { (field: EditText, value) -> field.setText(value) }

    /**
     * Labels of visible buttons in view order, without the language toggle; tests compare it to an
     * exact list or check membership.
     */
    fun MobileHomeActivity.buttons(): List<String> =
        TestHost.views(root).filterIsInstance<android.widget.Button>()
            .filter { it.tag != "entry-language" && it.isShown }.map { it.text.toString() }
}
