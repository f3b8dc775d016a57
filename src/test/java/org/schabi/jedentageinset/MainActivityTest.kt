package org.schabi.jedentageinset

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheFirstPageAsCards() {
        val activity = Host.launch()
        val recycler: RecyclerView = activity.findViewById(R.id.sets_recycler_view)
        assertEquals(listOf("Nachtfahrt", "Morgenrot", "Hafenklang"), activity.setItems.map { it.title })
        val card = recycler.getChildAt(0)
        assertEquals("Nachtfahrt", card.findViewById<TextView>(R.id.title_text_view).text)
        assertEquals("Deep house for a long drive home.", card.findViewById<TextView>(R.id.description_text_view).text)
    }
}
