/*
 * The session locks once the app has stayed two minutes in the background (PhoneSession through the
 * process lifecycle).
 */
package com.lorlatro.healthbridge

import android.os.Looper
import com.lorlatro.healthbridge.stubs.AndroidKeyStoreStub
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun backgroundLocksAfterTwoMinutes() {
        AndroidKeyStoreStub.install()
        // The phone starts the manifest's providers before any activity; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val launched = Robolectric.buildActivity(MobileHomeActivity::class.java).setup()
        PhoneSession.openVerifiedBeta()
        launched.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        launched.start().resume()
        assertNull(PhoneSession.current(TestHost.app))
    }
}
