/*
 * The launcher hands off to MobileHomeActivity, which shows the entrance.
 */
package com.lorlatro.healthbridge

import com.lorlatro.healthbridge.TestHost.root
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app through its launcher intent, follows the hand-off to MobileHomeActivity, and
 * waits until the entrance's texts appear.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherEndsOnTheEntrance() {
        val home = TestHost.launch().get()
        // Waits because the entrance loads asynchronously; the greeting keeps its line break.
        TestHost.until { "Создать профиль" in TestHost.texts(home.root) }
        assertTrue("Добро пожаловать\nдомой." in TestHost.texts(home.root))
    }
}
