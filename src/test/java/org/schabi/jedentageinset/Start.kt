package org.schabi.jedentageinset

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ShadowTextToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTextToast::class])
class Start {
    @Test
    fun start() {
        val activity = Host.launch()
        val coversArrive = System.currentTimeMillis() + 1500
        Host.runUntil { System.currentTimeMillis() > coversArrive }
        activity.setItems.forEach { println("card: ${it.title} | ${it.description}") }
        val decor = activity.window.decorView
        // createBitmap throws if the decor view has zero width or height, so the window must
        // already be laid out.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
