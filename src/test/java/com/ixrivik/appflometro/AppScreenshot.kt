package com.ixrivik.appflometro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start without a device: runs MainActivity under Robolectric and saves what the screen
 * shows as a PNG. Not matched by Surefire's default pattern, so the suite skips it; run it with
 *   mvn -B test -Dtest=AppScreenshot [-Dscreenshot.out=target/screenshots/app.png]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppScreenshot {
    @Test
    fun capture() {
        val out = File(System.getProperty("screenshot.out") ?: "target/screenshots/app.png")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ShadowLooper.idleMainLooper()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                out.absoluteFile.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("AppScreenshot: ${bitmap.width}x${bitmap.height} -> $out")
            }
        }
    }
}
