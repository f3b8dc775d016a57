package org.schabi.jedentageinset

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: the app in Robolectric against the stand-in blog; prints its cards and writes target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Host.launch()
        val recycler: RecyclerView = activity.findViewById(R.id.sets_recycler_view)
        val coversArrive = System.currentTimeMillis() + 1500
        Host.runUntil { System.currentTimeMillis() > coversArrive }
        for (i in 0 until recycler.childCount) with(recycler.getChildAt(i)) {
            println("card: ${findViewById<TextView>(R.id.title_text_view).text} | ${findViewById<TextView>(R.id.description_text_view).text}")
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
