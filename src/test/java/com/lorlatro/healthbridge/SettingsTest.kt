/*
 * HealthSettingsActivity as the page's `open` {page:"settings"} and the modes reach it: status,
 * history and sync now, the Health Connect permission contract, the background sync switch,
 * source order, transfer progress, library erase, the refused sign-in. LocalPersonalActivity
 * from `open` {page:"archive"}. PermissionsRationaleActivity through Health Connect's intents.
 */
package com.lorlatro.healthbridge

import android.app.Activity
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lorlatro.healthbridge.TestHost.app
import com.lorlatro.healthbridge.TestHost.root
import com.lorlatro.healthbridge.stubs.AccountServiceStub
import com.lorlatro.healthbridge.stubs.ShadowHealthConnectClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/**
 * Drives HealthSettingsActivity, LocalPersonalActivity and PermissionsRationaleActivity under
 * Robolectric, building each activity from the intent that the home page's bridge records or that
 * the package manager resolves, then polling what the screen shows. Each test begins by calling
 * h.workManager(). The settings helper opens the home page first by default, so the beta profile
 * exists and its session is open before the activity starts. The shows helper idles the main
 * looper until a phrase appears in the status view. HealthConnectClient is shadowed, and its
 * package is instrumented, so the activities reach the stub.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClient::class], instrumentedPackages = ["androidx.health.connect.client"])
class SettingsTest {
    private val h = HealthHost
    /**
     * Section headings of the settings screen; the modes test treats the first visible text that
     * matches one of them as the section the mode puts first, so view-tree order decides.
     */
    private val parts = listOf("Health Connect", "Источники", "Перенос", "Импортированная библиотека", "Аккаунт Home OS")

    @Before
    fun start() = h.workManager()

    /**
     * With open false no home page is built; in the modes test the first call has already opened
     * the session that the later calls reuse.
     */
    private fun settings(mode: String, open: Boolean = true): HealthSettingsActivity {
        if (open) TestHost.home()
        val intent = Intent(app, HealthSettingsActivity::class.java).putExtra("mode", mode)
        return Robolectric.buildActivity(HealthSettingsActivity::class.java, intent).setup().get()
    }

    /**
     * Checks containment, so other lines in the status view don't matter; fails with "timed out"
     * after thirty seconds.
     */
    private fun HealthSettingsActivity.shows(text: String) = TestHost.until { text in status.text }

    /**
     * The cast fails unless the newest dialog is an AppCompat AlertDialog; both the source picker
     * and the erase confirmation are read through it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun pageOpensSettingsWhoseSyncNowFillsStatusAndHistory() {
        val home = TestHost.home()
        // The open reply's data is true, but the activity is only recorded as started, so the test
        // builds it from that intent, keeping the mode extra.
        assertTrue(TestHost.post(home, "open", JSONObject().put("page", "settings")).getBoolean("data"))
        val next = shadowOf(home).nextStartedActivity
        assertEquals(HealthSettingsActivity::class.java.name to "settings", next.component!!.className to next.getStringExtra("mode"))
        val screen = Robolectric.buildActivity(HealthSettingsActivity::class.java, next).setup().get()
        screen.shows("Данные Health Connect пока не загружены.")
        assertTrue("Автоматическая синхронизация выключена" in screen.status.text)

        h.grant(h.STEPS, h.SLEEP, h.WEIGHT)
        h.steps("com.example.app", 1, 8000)
        TestHost.button(screen.root, "Прочитать сейчас").performClick()
        screen.shows("Данные Health Connect обновлены")
        // The status line joins value, day and source with middle dots, and the history keeps the
        // read values per metric, first steps entry 8000.
        assertTrue("Шаги: 8000 шагов · ${h.day(1)} · Health Connect · другие источники" in screen.status.text)
        assertEquals(8000, screen.history.getValue(DailyMetric.STEPS).first().value)
    }

    @Test
    fun permissionsAreAskedThroughTheHealthConnectContract() {
        val screen = settings("settings")
        TestHost.button(screen.root, "Разрешения Health Connect").performClick()
        // The request through the contract is recorded as a plain permission request; the set of
        // four includes the background permission.
        val request = shadowOf(screen).lastRequestedPermission
        val asked = request.requestedPermissions.toSet()
        assertEquals(setOf(h.STEPS, h.SLEEP, h.WEIGHT, h.BACKGROUND), asked)

        h.grant(*asked.toTypedArray())
        // An all-zero IntArray reports every permission as granted, since PERMISSION_GRANTED is 0;
        // granting first means the activity's recheck finds them held.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(asked.size))
        screen.shows("Доступ к Health Connect выдан")
    }

    @Test
    fun backgroundSwitchSchedulesAndCancelsTheWork() {
        val screen = settings("settings")
        // single() fails if the screen ever gains a second switch.
        val switch = TestHost.views(screen.root).filterIsInstance<SwitchCompat>().single()
        val work = WorkManager.getInstance(app)
        switch.performClick()
        screen.shows("Автоматическая синхронизация включена")
        // Switched on, the periodic work runs at once and waits, enqueued, for its next period.
        lateinit var info: WorkInfo
        // Polling is needed because the work is enqueued off the main thread; the unique name
        // bridge_sync must hold exactly one entry.
        TestHost.until { work.getWorkInfosForUniqueWork("bridge_sync").get().single().also { info = it }.state == WorkInfo.State.ENQUEUED }
        val spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(info.id.toString())
        // Read from WorkManager's own database, the spec shows the worker class, the periodic flag
        // and the profile input beta.
        assertEquals(Triple(BridgeSyncWorker::class.java.name, true, "beta"), Triple(spec.workerClassName, spec.isPeriodic, spec.input.getString("profile")))
        // The system runs it through the job service that the manifest must declare (throws if not).
        app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single().let { app.packageManager.getServiceInfo(it.service, 0) }

        // Cancelling keeps the unique work's entry, now CANCELLED, so single() still finds it.
        switch.performClick()
        screen.shows("Автоматическая синхронизация выключена")
        assertFalse(switch.isChecked)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("bridge_sync").get().single().state)
    }

    @Test
    fun chosenSourceGoesFirstInTheSavedOrder() {
        h.grant(h.STEPS)
        h.steps("com.example.app", 1, 8000)
        val screen = settings("settings")
        TestHost.button(screen.root, "Источник шагов").performClick()
        // The picker shows asynchronously, so the test waits for a showing dialog before reading
        // its list.
        TestHost.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = dialog().listView
        val labels = List(list.adapter.count) { list.adapter.getItem(it).toString() }
        // One package with data plus the choice that leaves the order to Android; clicking index 0
        // saves that package as the first source.
        assertEquals(listOf("com.example.app", "Все разрешённые · выбор Android"), labels)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        screen.shows("Порядок источников сохранён")
        // The order is saved per profile as a JSON array under the metric key steps.
        assertEquals("[\"com.example.app\"]", HealthSourcePreferences.read(app, "beta").getJSONArray("steps").toString())
        // The summary row starts with the metric and the chosen source, then a newline.
        assertTrue(TestHost.texts(screen.root).any { it.startsWith("Шаги: com.example.app\n") })
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun modesChooseWhatComesFirstAndSignInShowsItsRefusal() {
        fun first(screen: Activity) = TestHost.texts(screen.root).first { it in parts }
        assertEquals("Health Connect", first(settings("settings")))
        // unlock and switch put the account section first, as connect does, while settings keeps
        // Health Connect first.
        listOf("unlock", "switch").forEach { assertEquals("Аккаунт Home OS", first(settings(it, open = false))) }
        val connect = settings("connect", open = false)
        assertEquals("Аккаунт Home OS", first(connect))
        // Takes the first two edit fields in view order; the login field must already have focus
        // when connect mode opens.
        val (login, secret) = TestHost.fields(connect.root)
        assertTrue(login.hasFocus())
        TestHost.button(connect.root, "Войти").performClick()
        // No base_url is saved yet, so sign-in reports the missing server address.
        connect.shows("Адрес сервера не настроен")
        // The account service signs in; the identity refresh after it refuses by design.
        val server = AccountServiceStub.start(mapOf("anya@example.com" to "secret"))
        // commit() writes synchronously, so the next click already reads the stub's address.
        app.getSharedPreferences("auth_tokens", 0).edit().putString("base_url", server).commit()
        login.setText("anya@example.com"); secret.setText("wrong")
        TestHost.button(connect.root, "Войти").performClick()
        // The wrong password surfaces the stub's error code in the status as it stands.
        connect.shows("invalid_grant")
        secret.setText("secret")
        TestHost.button(connect.root, "Войти").performClick()
        connect.shows("Check failed.")
        // Tokens are stored after the right password even though the check that follows fails, and
        // no success line appears.
        assertTrue(TokenStore(app).read() != null)
        assertFalse("Вход выполнен" in connect.status.text)
    }

    @Test
    fun transferModeStartsTheTransferAndShowsItsEnd() {
        val screen = settings("transfer")
        assertEquals("Перенос", TestHost.texts(screen.root).first { it in parts })
        // The transfer this mode starts ends interrupted; the shared state records the beta
        // profile at stage failed, and the screen clears its transferring flag.
        screen.shows("Перенос прерван. Проверьте соединение и продолжите с сохранённой страницы.")
        assertEquals("beta" to "failed", PhoneTransfer.state.value.let { it.profile to it.stage })
        assertFalse(screen.transferring)
    }

    @Test
    fun libraryEraseDeletesTheImportsAndClosesTheProfile() {
        val screen = settings("settings")
        // The library file name is built from a hash of the profile id, so the test creates an
        // empty database at that name to watch it go.
        val store = "medical-${SyncState.profileHash(PhoneIdentity.read(app, "beta").getString("id"))}.db"
        app.openOrCreateDatabase(store, 0, null).close()
        TestHost.button(screen.root, "Удалить импортированную библиотеку").performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The activity finishing marks the erase as done; then the file is gone and no session
        // remains.
        TestHost.until { screen.isFinishing }
        assertFalse(app.getDatabasePath(store).exists())
        assertNull(PhoneSession.current(app))
    }

    @Test
    fun pageOpensTheArchiveWhichSaysThereIsNone() {
        val home = TestHost.home()
        TestHost.post(home, "open", JSONObject().put("page", "archive"))
        val next = shadowOf(home).nextStartedActivity
        // The archive intent carries the profile name beta instead of a mode.
        assertEquals(LocalPersonalActivity::class.java.name to "beta", next.component!!.className to next.getStringExtra("profile"))
        val archive = Robolectric.buildActivity(LocalPersonalActivity::class.java, next).setup().get()
        val none = "Архив этого профиля на телефоне не найден. Перенесите данные в настройках, чтобы просматривать их здесь."
        TestHost.until { none in TestHost.texts(archive.root) }
    }

    @Test
    fun healthConnectIntentsOpenTheRationale() {
        // Both intents name this package, so only its own manifest entries can resolve them.
        val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        val usage = Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage(app.packageName)
        listOf(rationale, usage).forEach { intent ->
            val info = checkNotNull(app.packageManager.resolveActivity(intent, 0)).activityInfo
            // For an activity alias, name is the alias and targetActivity the class behind it;
            // otherwise name alone is checked.
            assertEquals(PermissionsRationaleActivity::class.java.name, info.targetActivity ?: info.name)
        }
        val info = app.packageManager.resolveActivity(rationale, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, rationale.setClassName(app, info.name)).setup().get()
        // single() requires exactly one TextView on the rationale screen.
        val text = TestHost.views(screen.root).filterIsInstance<TextView>().single().text.toString()
        assertTrue(text.startsWith("Home OS запрашивает у Health Connect только вес, количество шагов и продолжительность сна."))
    }
}
