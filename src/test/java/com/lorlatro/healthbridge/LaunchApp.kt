/*
 * The start: does the phone's part and no more. It registers the stand-ins for the phone's own
 * parts and the weather service, starts the activity that the manifest's MAIN/LAUNCHER intent
 * names, lets it hand off to MobileHomeActivity and saves a picture of the screen, at a phone's
 * size, to target/launch.png.
 * Run with `mvn -q test -Dtest=LaunchApp`.
 */
package com.lorlatro.healthbridge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.lorlatro.healthbridge.stubs.AndroidKeyStoreStub
import com.lorlatro.healthbridge.stubs.OpenMeteoStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        AndroidKeyStoreStub.install()
        OpenMeteoStub.start()
        val context = RuntimeEnvironment.getApplication()
        val launcher = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.component!!.className) as Class<Activity>
        val first = Robolectric.buildActivity(type, launcher).setup().get()
        val next: Intent = checkNotNull(shadowOf(first).nextStartedActivity)
        val home = Robolectric.buildActivity(MobileHomeActivity::class.java, next).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val view = home.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${type.simpleName}, now on ${home.javaClass.simpleName}: target/launch.png")
    }
}
